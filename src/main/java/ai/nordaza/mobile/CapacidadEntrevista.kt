/*
 * One capability to assess in an interview, with its question and level label; the last four
 * fields default to unset, so it can be built before grading.
 */
package ai.nordaza.mobile

data class CapacidadEntrevista(
    val capacidadId: String,
    val referencia: String,
    val texto: String,
    val nivelDeclarado: Int?,
    val etiquetaNivel: String,
    val lugarDeclarado: String?,
    val pregunta: String,
    val calificacion: Int? = null,
    val observaciones: String = "",
    val autorizaReferencia: Boolean? = null,
    val referenciaId: String? = null
)
