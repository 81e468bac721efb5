package ai.nordaza.mobile

/**
 * One step of the interview rating scale: its value (1 to 4) and the label shown to the
 * interviewer.
 */
data class OpcionEvaluacionEntrevista(
    val valor: Int,
    val etiqueta: String,
)
