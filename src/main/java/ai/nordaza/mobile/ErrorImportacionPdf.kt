package ai.nordaza.mobile

/**
 * Mensaje de error de la importación; reintentable marca los fallos que pueden repetirse con los
 * mismos archivos.
 */
data class ErrorImportacionPdf(
    val mensaje: String,
    val reintentable: Boolean = false,
)
