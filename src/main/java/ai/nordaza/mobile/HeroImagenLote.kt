/*
 * Holds one batch of hero-image candidates and refresh counters; its defaults, such as
 * maxRefreshes 10, match the fallbacks in HeroImagenJson.lote.
 */
package ai.nordaza.mobile

data class HeroImagenLote(
    val organizacionId: String,
    val puestoId: String,
    val revisionBase: Long,
    val batchId: String,
    val contextHash: String,
    val candidatos: List<HeroImagenCandidata>,
    val agotado: Boolean = false,
    val mensaje: String = "",
    val sessionId: String? = null,
    val refreshCount: Int = 0,
    val maxRefreshes: Int = 10,
    val limitReached: Boolean = false,
    val reused: Boolean = false
)
