/*
 * Candidate hero image: catalog and provider ids, preview and source URLs, description, credit and
 * an optional fuente.
 */
package ai.nordaza.mobile

data class HeroImagenCandidata(
    val catalogImageId: String,
    val provider: String,
    val providerAssetId: String,
    val previewUrl: String,
    val sourceUrl: String,
    val description: String,
    val credit: String,
    val fuente: String? = null,
)
