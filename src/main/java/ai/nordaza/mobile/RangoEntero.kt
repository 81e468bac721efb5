/*
 * Immutable pair of Int bounds, minimo and maximo, compared by value as a data class.
 */
package ai.nordaza.mobile

data class RangoEntero(
    val minimo: Int,
    val maximo: Int
)
