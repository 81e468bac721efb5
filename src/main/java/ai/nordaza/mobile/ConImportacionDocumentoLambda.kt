/*
 * Renders the body of the description-import dialog and turns taps into writes on Compose state
 * and launcher calls that the caller owns. It shows one of three views. While working is true it
 * shows progress. Otherwise it shows the editable proposal if one exists, or else the
 * file-selection surface, with the error text above either one. Starting the analysis only clears
 * the error, sets working and writes a fresh trigger; no document is read in this class. Accepting
 * or cancelling deletes the selected files and closes the dialog.
 */
package ai.nordaza.mobile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * owner is copied into pickerOwner or cameraOwner just before each launch, so whoever handles
 * those results can match them to this instance.
 */
internal class ConImportacionDocumentoLambda(
    private val owner: String,
    private val documentos: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fotos: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val cameraUri: MutableState<String?>,
    private val cameraOwner: MutableState<String?>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val error: MutableState<ErrorImportacionPdf?>,
    private val archivos: MutableState<List<ArchivoDescripcion>>,
    private val working: MutableState<Boolean>,
    private val trigger: MutableState<String?>,
    private val abierto: MutableState<Boolean>,
    private val proposal: MutableState<PropuestaPdf?>,
    private val onAccept: (PropuestaPdf) -> Unit,
    private val pickerOwner: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .imePadding()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The title follows the same priority as the body: working first, then proposal, then
            // the default.
            Text(
                if (working.value) "Preparando tu descripción…" else if (proposal.value != null) "Revisa la descripción del documento" else "Importar descripción",
                style = MaterialTheme.typography.titleLarge
            )
            if (working.value) {
                CircularProgressIndicator()
                Text("Estoy leyendo las páginas en orden y agrupando sus actividades en hasta 5 funciones. Podrás revisar la propuesta antes de usarla.")
            } else {
                // The error is shown only outside the progress view, above either the proposal or
                // the picker.
                error.value?.let { Text(it.mensaje, color = MaterialTheme.colorScheme.error) }
                // Without a proposal the document picker is shown instead
                proposal.value?.let { propuesta ->
                    propuesta.advertencias.forEach { advertencia -> Text(advertencia, style = MaterialTheme.typography.bodySmall) }
                    Text("Revisa el texto antes de incorporarlo. Después confirmarás el objetivo, las funciones y los demás requisitos.")
                    OutlinedTextField(
                        propuesta.relato,
                        { relato: String ->
                            if (relato.length <= 8000) {
                                // Writing a copy back into proposal triggers recomposition, so the
                                // next keystroke works on the updated propuesta.
                                proposal.value = propuesta.copy(relato = relato)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().testTag("pdf-relato"),
                        minLines = 5,
                        maxLines = 12
                    )
                    Button(
                        {
                            // The callback receives the proposal from the current composition,
                            // which already includes every accepted edit. Files are deleted only
                            // after this call returns.
                            onAccept(propuesta)
                            eliminarArchivos(archivos, context)
                            proposal.value = null
                            abierto.value = false
                        },
                        Modifier.fillMaxWidth().testTag("pdf-confirmar"),
                        enabled = propuesta.relato.isNotBlank()
                    ) { Text("Aplicar a la solicitud") }
                } ?: SeleccionDocumentosSurface(
                    archivos.value,
                    {
                        pickerOwner.value = owner
                        // distinct removes MIME types that appear under more than one key of the
                        // documentos map.
                        documentos.launch(ImportacionDocumento.documentos.values.distinct().toTypedArray())
                    },
                    {
                        pickerOwner.value = owner
                        fotos.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
                    },
                    {
                        runCatching {
                            // The result of mkdirs is ignored; if the directory is missing,
                            // createTempFile throws and control goes to onFailure.
                            val directory = File(context.cacheDir, "description-captures").apply { mkdirs() }
                            val output = File.createTempFile("page-", ".jpg", directory)
                            // getUriForFile throws unless a FileProvider with this authority
                            // covers the cache subdirectory; that also ends in onFailure.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.descriptionfiles", output)
                            // The URI is stored as a string before the launch, so it is still
                            // known when the camera result comes back.
                            cameraUri.value = uri.toString()
                            cameraOwner.value = owner
                            camera.launch(uri)
                        }.onFailure {
                            // Any capture file recorded so far is deleted, and the camera state is
                            // reset before the error is shown.
                            cameraUri.value?.let { value -> borrarCapturaDescripcion(context, Uri.parse(value)) }
                            cameraUri.value = null
                            cameraOwner.value = null
                            error.value = ErrorImportacionPdf("No pudimos abrir la cámara. Puedes agregar fotos desde la galería.")
                        }
                    },
                    { index: Int, direccion: Int -> archivos.value = ImportacionDocumento.mover(archivos.value, index, direccion) },
                    { index: Int ->
                        val archivo = archivos.value.getOrNull(index)?.takeIf { item -> item.camara }
                        archivo?.let { item -> borrarCapturaDescripcion(context, item.uri) }
                        archivos.value = archivos.value.filterIndexed { current, _ -> current != index }
                    },
                    {
                        error.value = null
                        working.value = true
                        // A new random UUID makes trigger change on every tap, even when the same
                        // files are analysed twice.
                        trigger.value = UUID.randomUUID().toString()
                    }
                )
                // Cancel deletes the selected files and clears the proposal and error, so
                // reopening the dialog starts empty.
                TextButton(
                    onClick = {
                        abierto.value = false
                        proposal.value = null
                        error.value = null
                        eliminarArchivos(archivos, context)
                    },
                    modifier = Modifier.testTag("pdf-cancelar"),
                ) { Text("Cancelar") }
            }
        }
    }
}
