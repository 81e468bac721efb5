package ai.nordaza.mobile

/**
 * Two requests are equal only when both sufijo and cuerpo match.
 */
data class SolicitudImportacionDocumento(
    val sufijo: String,
    val cuerpo: String,
)
