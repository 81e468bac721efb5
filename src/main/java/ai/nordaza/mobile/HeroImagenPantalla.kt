/*
 * Immutable state for the hero image picker screen, covering the current batch, seen and chosen
 * images, loading and error flags, a browsable history and a capped refresh count.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.HeroImageSeleccion

data class HeroImagenPantalla(
    val lote: HeroImagenLote? = null,
    val elegida: String? = null,
    val vistos: Set<String> = emptySet(),
    val cargando: Boolean = false,
    val confirmando: Boolean = false,
    val pendiente: Boolean = false,
    val error: String? = null,
    val previewActual: HeroImageSeleccion? = null,
    val historial: List<VisitaHeroImagen> = emptyList(),
    val indiceHistorial: Int = -1,
    val sessionId: String? = null,
    val refreshCount: Int = 0,
    val maxRefreshes: Int = 10,
    val limitReached: Boolean = false
) {
    /**
     * This is false at index -1 (empty history) and at 0, because there is no earlier entry to go
     * back to.
     */
    val puedeAnterior: Boolean
        get() = indiceHistorial > 0

    /**
     * Resets every field to its default but keeps the current preview.
     */
    fun sinExploracion(): HeroImagenPantalla = HeroImagenPantalla(previewActual = previewActual)
}
