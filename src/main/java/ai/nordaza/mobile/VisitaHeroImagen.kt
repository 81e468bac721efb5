/*
 * Pairs a hero image batch with an optional chosen image, null by default.
 */
package ai.nordaza.mobile

data class VisitaHeroImagen(val lote: HeroImagenLote, val elegida: String? = null)
