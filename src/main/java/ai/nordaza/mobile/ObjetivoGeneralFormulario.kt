/*
 * Form state for an objective: the text defaults empty and the required level defaults absent.
 */
package ai.nordaza.mobile

data class ObjetivoGeneralFormulario(
    val texto: String = "",
    val nivelRequerido: Int? = null,
)
