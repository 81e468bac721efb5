/*
 * Holds one session's hero image history: refresh counters and received lotes.
 */
package ai.nordaza.mobile

data class HistorialHeroImagen(
    val sessionId: String?,
    val refreshCount: Int = 0,
    val maxRefreshes: Int = 10,
    val limitReached: Boolean = false,
    val lotes: List<HeroImagenLote> = emptyList(),
)
