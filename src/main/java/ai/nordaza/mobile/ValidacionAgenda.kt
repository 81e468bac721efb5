/*
 * Pairs a capacidad count with an optional error message, null by default.
 */
package ai.nordaza.mobile

data class ValidacionAgenda(
    val capacidad: Int,
    val error: String? = null
)
