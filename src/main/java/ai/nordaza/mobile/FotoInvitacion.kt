/*
 * References an invitation photo by URL and MIME type, with nullable description.
 */
package ai.nordaza.mobile

data class FotoInvitacion(
    val url: String,
    val mime: String,
    val description: String?
)
