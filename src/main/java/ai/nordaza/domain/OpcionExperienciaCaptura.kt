/*
 * Pairs an integer experience value with its text label.
 */
package ai.nordaza.domain

data class OpcionExperienciaCaptura(
    val valor: Int,
    val etiqueta: String
)
