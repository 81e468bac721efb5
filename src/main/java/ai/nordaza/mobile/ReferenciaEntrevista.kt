/*
 * Holds one interview work reference; start, end month and end reason default to null.
 */
package ai.nordaza.mobile

data class ReferenciaEntrevista(
    val referenciaId: String,
    val lugar: String,
    val nombreJefe: String?,
    val telefonoJefe: String?,
    val autoriza: Boolean?,
    val inicioMes: String? = null,
    val finMes: String? = null,
    val motivoFinalizacion: String? = null,
)
