/*
 * Holds an interview draft as an immutable value; the defaults give a blank draft that starts at
 * step BIENVENIDA with status BORRADOR.
 */
package ai.nordaza.mobile

data class BorradorEntrevista(
    val pasoActual: String = "BIENVENIDA",
    val estado: String = "BORRADOR",
    val verificaciones: List<VerificacionEntrevista> = emptyList(),
    val evaluaciones: List<EvaluacionEntrevista> = emptyList(),
    val observacionesGenerales: String = "",
    val actitud: String? = null,
    val referencias: List<NotaReferenciaEntrevista> = emptyList()
)
