/*
 * Holds one chosen hero image. Every field defaults to empty, and @JvmOverloads lets Java callers
 * leave out trailing arguments.
 */
package ai.nordaza.domain

data class HeroImageSeleccion @JvmOverloads constructor(
    val catalogImageId: String = "",
    val provider: String = "",
    val providerAssetId: String = "",
    val previewUrl: String = "",
    val sourceUrl: String = "",
    val description: String = "",
    val credit: String = "",
    val contextHash: String = "",
    val confirmedAt: String = ""
)
