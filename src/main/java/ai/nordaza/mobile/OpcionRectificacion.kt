package ai.nordaza.mobile

/**
 * One answer a rectification editor offers: the value stored when it is chosen and its label.
 */
data class OpcionRectificacion(
    val valor: ValorEntrevista,
    val etiqueta: String,
)
