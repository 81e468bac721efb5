/*
 * Pairs an objective's text with an experience level held within 0 to 4.
 */
package ai.nordaza.domain

data class ObjetivoGeneral(
    val texto: String,
    val nivelRequerido: NivelExperiencia
)
