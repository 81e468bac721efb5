/*
 * Immutable value holding one hero-image request's ids, optional anchors, vistos set and reset
 * flag.
 */
package ai.nordaza.mobile

data class SolicitudHeroImagen(
    val vigencia: VigenciaCaptura,
    val requestId: String,
    val sessionId: String?,
    val anchorBatchId: String?,
    val anchorCatalogImageId: String?,
    val vistos: Set<String>,
    val reset: Boolean,
)
