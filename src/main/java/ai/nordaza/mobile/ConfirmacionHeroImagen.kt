/*
 * A value record pairing a revision number with request, batch and catalog image identifiers.
 */
package ai.nordaza.mobile

data class ConfirmacionHeroImagen(
    val revision: Long,
    val requestId: String,
    val batchId: String,
    val catalogImageId: String,
)
