package ai.nordaza.mobile

/**
 * The interviewer's note on a work reference: employment months (yyyy-mm) and the end reason, each
 * optional.
 */
data class NotaReferenciaEntrevista(
    val referenciaId: String,
    val inicioMes: String?,
    val finMes: String?,
    val motivoFinalizacion: String?,
)
