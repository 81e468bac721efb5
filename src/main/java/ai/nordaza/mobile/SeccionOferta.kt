package ai.nordaza.mobile

/**
 * One text section of the offer or contract document, as the server wrote it.
 */
data class SeccionOferta(
    val id: String,
    val titulo: String,
    val texto: String,
)
