package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun MainActivity.ImportacionPdfContent() {
    // The snapshot is null unless the screen is Authenticated; the import callback does nothing
    // while capturaController is null.
    ConImportacionPdf(
        capturaState.data,
        (screen as? AuthScreen.Authenticated)?.snapshot,
        { propuesta -> capturaController?.importarPdfResultado(propuesta) },
        { ImportacionPdfContentBody(it) },
    )
}

/**
 * The capture screen, whose "Importar descripción PDF" button gets onOpen to open the import
 * dialog.
 */
@Composable
internal fun MainActivity.ImportacionPdfContentBody(onOpen: () -> Unit) =
    remember(this) { CapturaPuestoContent(this) }(onOpen)
