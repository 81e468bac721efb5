package ai.nordaza.mobile

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.ImportacionPdfContent() {
    // The snapshot is null unless the screen is Authenticated; the import callback does nothing
    // while capturaController is null.
    ConImportacionPdf(
        capturaState.data,
        (screen as? AuthScreen.Authenticated)?.snapshot,
        { propuesta -> capturaController?.importarPdfResultado(propuesta) },
        { ImportacionPdfContentBody() },
    )
}
