/*
 * Minimum, initial and maximum zoom levels for a map.
 */
package ai.nordaza.mobile

data class LimitesZoomMapa(
    val minimo: Float,
    val inicial: Float,
    val maximo: Float,
)
