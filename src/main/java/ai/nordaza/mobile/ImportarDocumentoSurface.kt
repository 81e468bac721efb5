/*
 * Lets a user choose either one document or a capped set of page photos (picked or taken with the
 * camera), reorder them, and have them read into a proposed description. ConImportacionDocumento
 * holds all selection, progress, result and error state under an owner key built from user,
 * organisation and position. It hands its content an open callback, shows the dialog, and runs the
 * read on the IO dispatcher from a LaunchedEffect; results are written back only while the owner's
 * activo flag is still set. Camera captures live in a cache folder and are deleted whenever they
 * are dropped, rejected or the dialog is dismissed. errorDocumento turns server causes, local
 * failures and HTTP statuses into user messages.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SeleccionDocumentosSurface(
    archivos: List<ArchivoDescripcion>,
    onDocumento: () -> Unit,
    onFotos: () -> Unit,
    onCamara: () -> Unit,
    onMover: (Int, Int) -> Unit,
    onQuitar: (Int) -> Unit,
    onLeer: () -> Unit
) {
    // all on an empty list is true, so with nothing chosen the photo buttons are enabled. With a
    // document chosen this is false, which also keeps the photo buttons enabled, because adding
    // photos replaces a document; only a full list of images disables them.
    val todasImagenes = archivos.all { ImportacionDocumento.esImagen(it.tipoMime) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Elige un documento o hasta 5 fotos de sus páginas. Revisaremos el contenido antes de cambiar tu descripción.")
        OutlinedButton(
            onClick = onDocumento,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("importar-documento-elegir")
        ) { Text("Elegir documento") }
        Text(
            "PDF, Word (.doc o .docx), ODT, RTF o texto (.txt o .md). Hasta 5 MB por documento.",
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Example: four photos with a limit of five leaves this enabled (4 < 5); a fifth photo
            // disables both photo buttons.
            OutlinedButton(
                onClick = onFotos, enabled = !todasImagenes || archivos.size < ImportacionDocumento.MAX_ARCHIVOS,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("importar-fotos-elegir")
            ) { Text("Elegir fotos") }
            OutlinedButton(
                onClick = onCamara, enabled = !todasImagenes || archivos.size < ImportacionDocumento.MAX_ARCHIVOS,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("importar-foto-tomar")
            ) { Text("Tomar foto") }
        }
        Text(
            "Coloca las páginas en el orden en que deben leerse. Las fotos se adaptarán antes de enviarse.",
            style = MaterialTheme.typography.bodySmall
        )
        archivos.forEachIndexed { indice, archivo ->
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().testTag("importar-archivo-$indice")
            ) {
                // Only images get a page number, counted from 1, because only images form a
                // multi-page ordered set; a document shows just its name.
                val etiqueta = if (ImportacionDocumento.esImagen(archivo.tipoMime)) {
                    "Página ${indice + 1} · ${archivo.nombre}"
                } else {
                    archivo.nombre
                }
                Text(etiqueta)
                if (ImportacionDocumento.esImagen(archivo.tipoMime)) {
                    PaginaMiniatura(archivo.uri)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Reordering is offered only for an all-image selection. onMover receives the
                    // index and a step of -1 or +1, and the first row cannot move up nor the last
                    // row move down.
                    if (todasImagenes) {
                        TextButton(
                            onClick = { onMover(indice, -1) }, enabled = indice > 0,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("importar-subir-$indice")
                        ) { Text("Subir") }
                        TextButton(
                            onClick = { onMover(indice, 1) }, enabled = indice < archivos.lastIndex,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("importar-bajar-$indice")
                        ) { Text("Bajar") }
                    }
                    TextButton(
                        onClick = { onQuitar(indice) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("importar-quitar-$indice")
                    ) { Text("Quitar") }
                }
            }
        }
        // Reading needs at least one selected file; what is read is whatever the list holds at
        // that moment.
        Button(
            onClick = onLeer, enabled = archivos.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("importar-leer")
        ) { Text("Leer y revisar") }
    }
}

@Composable
private fun PaginaMiniatura(uri: Uri) {
    val contexto = LocalContext.current
    // Keyed on the URI, so the load restarts when a row shows a different page. The initial null
    // draws nothing until the thumbnail is ready, and nothing at all if the loader returns null.
    val miniatura by produceState<ImageBitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { cargarMiniatura(contexto, uri) }
    }
    miniatura?.let { imagen ->
        Image(
            bitmap = imagen,
            contentDescription = "Vista de la página",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().height(120.dp)
        )
    }
}

/**
 * Deletes only files this app wrote for camera captures: the URI must use this package's
 * .descriptionfiles authority and have exactly two path segments, the first being
 * description-pages. Any other URI, such as one returned by a picker, is left untouched.
 */
fun borrarCapturaDescripcion(context: Context, uri: Uri) {
    if (uri.authority != context.packageName + ".descriptionfiles" ||
        uri.pathSegments?.size != 2 ||
        uri.pathSegments?.first() != "description-pages"
    ) return
    val archivo = uri.lastPathSegment ?: return
    // Both paths are canonicalised so a name that resolves outside description-captures, for
    // example one containing "..", fails the parent check. The file is removed only if it also
    // matches page-*.jpg.
    val base = File(context.cacheDir, "description-captures").canonicalFile
    val objetivo = File(base, archivo).canonicalFile
    if (objetivo.parentFile == base &&
        archivo.startsWith("page-") &&
        archivo.endsWith(".jpg")
    ) objetivo.delete()
}

/**
 * Deletes the camera captures of the selection and empties it; picked files of other apps are
 * only dropped from the list.
 */
internal fun eliminarArchivos(archivos: MutableState<List<ArchivoDescripcion>>, context: Context) {
    // Captures are deleted before the list is emptied, since afterwards their URIs are no longer
    // known here.
    archivos.value.filter { it.camara }.forEach { borrarCapturaDescripcion(context, it.uri) }
    archivos.value = emptyList()
}

@Composable
fun ConImportacionDocumento(
    data: CapturaPuesto?,
    snapshot: SessionSnapshot?,
    onAccept: (PropuestaPdf) -> Unit,
    content: @Composable (() -> Unit) -> Unit
) {
    val contexto = LocalContext.current
    val usuario = snapshot?.session?.subject
    // Scopes the saved state to the current user, organisation and position.
    val owner = "$usuario:${data?.organizacionId}:${data?.puestoId}"
    // Keyed on owner, so a different user, organisation or position starts with the dialog closed.
    val abiertoState = rememberSaveable(owner) { mutableStateOf(false) }
    var abierto by abiertoState
    // Saves the selection as a flat string list headed by the owner, with four entries per file.
    // On restore, a list saved under another owner is discarded.
    val archivosSaver = remember(owner) {
        listSaver<List<ArchivoDescripcion>, String>(
            save = { elementos ->
                buildList {
                    add(owner)
                    elementos.forEach {
                        add(it.uri.toString())
                        add(it.nombre)
                        add(it.tipoMime)
                        add(it.camara.toString())
                    }
                }
            },
            restore = { saved ->
                if (saved.firstOrNull() != owner) emptyList()
                else saved.drop(1).chunked(4) {
                    // Example: two files save as nine strings; dropping the owner and chunking by
                    // four rebuilds two ArchivoDescripcion values in their saved order.
                    ArchivoDescripcion(Uri.parse(it[0]), it[1], it[2], it[3].toBoolean())
                }
            }
        )
    }
    val archivosState = rememberSaveable(owner, stateSaver = archivosSaver) {
        mutableStateOf(emptyList())
    }
    var archivos by archivosState
    // Working flag, read trigger, proposal and error use plain remember, so they reset when the
    // owner changes and are not kept across activity recreation.
    val trabajandoState = remember(owner) { mutableStateOf(false) }
    var trabajando by trabajandoState
    val leerOrigenState = remember(owner) { mutableStateOf<String?>(null) }
    var leerOrigen by leerOrigenState
    val propuestaState = remember(owner) { mutableStateOf<PropuestaPdf?>(null) }
    var propuesta by propuestaState
    val errorState = remember(owner) { mutableStateOf<ErrorImportacionPdf?>(null) }
    var error by errorState
    // Saveable and not keyed by owner, so the capture URI survives recreation while the camera app
    // is in front. The result callback can then still add the photo or delete its file.
    val fotoPendienteState = rememberSaveable { mutableStateOf<String?>(null) }
    var fotoPendiente by fotoPendienteState
    val ownerFotoPendienteState = rememberSaveable { mutableStateOf<String?>(null) }
    var ownerFotoPendiente by ownerFotoPendienteState
    // Plain, unkeyed remember: after recreation it is null, so picker results arriving then never
    // match owner and are ignored.
    val ownerSelectorState = remember { mutableStateOf<String?>(null) }
    var ownerSelector by ownerSelectorState
    // A new flag and lock for each owner. The DisposableEffect keyed on the flag clears the old
    // flag when the owner changes or this leaves composition.
    val activo = remember(owner) { AtomicBoolean(true) }
    val cerradura = remember(owner) { Any() }
    DisposableEffect(activo) {
        // The flag is cleared under the same lock that importacionPdfResultado receives, so that work
        // can check the flag and act on it without racing disposal.
        onDispose { synchronized(cerradura) { activo.set(false) } }
    }

    fun limpiarArchivos() = eliminarArchivos(archivosState, contexto)

    // Adds photos to an all-image selection; if the selection holds a document, the photos replace
    // it. Any failure, including one thrown while describing a URI, becomes an error message, and
    // fresh camera files are deleted so they are not orphaned.
    fun agregarImagenes(uris: List<Uri>, camara: Boolean = false) {
        try {
            val actuales = if (archivos.all { ImportacionDocumento.esImagen(it.tipoMime) }) archivos
            else emptyList()
            val propuestos = actuales + uris.map { uri -> archivoDescripcion(contexto, uri, camara) }
            // Duplicates by URI collapse before the limit check. Example: three photos plus a
            // re-pick of one of them gives three, not four.
            val conjunto = propuestos.distinctBy { it.uri }
            if (conjunto.size > ImportacionDocumento.MAX_ARCHIVOS)
                throw IllegalArgumentException("document_files_limit")
            if (!conjunto.all { ImportacionDocumento.esImagen(it.tipoMime) })
                throw IllegalArgumentException("document_type_unsupported")
            // Replacing a document: clear first so any camera capture in the old list is deleted,
            // then set the new list.
            if (actuales.isEmpty() && archivos.isNotEmpty()) limpiarArchivos()
            archivos = conjunto
            error = null
        } catch (failure: Exception) {
            if (camara) uris.forEach { borrarCapturaDescripcion(contexto, it) }
            error = errorDocumento(failure)
        }
    }

    // Picks one document; a picked image is rejected with the unsupported-type cause, and an
    // accepted document replaces the whole selection.
    val seleccionarDocumento = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null && ownerSelector == owner) {
            try {
                val archivo = archivoDescripcion(contexto, uri)
                if (ImportacionDocumento.esImagen(archivo.tipoMime))
                    throw IllegalArgumentException("document_type_unsupported")
                limpiarArchivos()
                archivos = listOf(archivo)
                error = null
            } catch (failure: Exception) {
                error = errorDocumento(failure)
            }
        }
        // Cleared on every result, including cancel, so a later result cannot match a stale
        // request.
        ownerSelector = null
    }
    val seleccionarFotos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (ownerSelector == owner && uris.isNotEmpty()) agregarImagenes(uris)
        ownerSelector = null
    }
    val capturarFoto = rememberLauncherForActivityResult(
        object : ActivityResultContracts.TakePicture() {
            // Adds read and write grants so the camera app can write into the app's content URI.
            override fun createIntent(context: Context, input: Uri): Intent =
                super.createIntent(context, input)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
        }
    ) { saved ->
        val pendiente = fotoPendiente?.let(Uri::parse)
        // The capture is kept only if the camera reports success and it was started for this same
        // owner; otherwise the file is deleted. Either way, the pending values are cleared
        // afterwards.
        if (saved && pendiente != null && ownerFotoPendiente == owner) {
            agregarImagenes(listOf(pendiente), camara = true)
        } else {
            pendiente?.let { borrarCapturaDescripcion(contexto, it) }
        }
        fotoPendiente = null
        ownerFotoPendiente = null
    }

    // Opening is refused while a read is in progress or without position data and session. It
    // clears a previous proposal and error but keeps the saved selection.
    val onOpen = {
        if (data != null && snapshot != null && !trabajando) {
            abierto = true
            propuesta = null
            error = null
        }
    }
    content(onOpen)

    // Restarts when the read trigger or owner changes; a null trigger or missing data does
    // nothing. The file list is copied so the read works on the selection as it was when it
    // started.
    LaunchedEffect(leerOrigen, owner) {
        val origen = leerOrigen
        if (origen == null) return@LaunchedEffect
        val actual = data
        val sesion = snapshot
        if (actual == null || sesion == null) return@LaunchedEffect
        val seleccionados = archivos.toList()
        try {
            val generada = withContext(Dispatchers.IO) {
                importacionPdfResultado(
                    seleccionados, contexto, sesion,
                    cerradura, actual, activo
                )
            }
            // A result arriving after disposal or an owner change is dropped because activo is
            // false.
            if (activo.get()) propuesta = generada
        } catch (cancelado: CancellationException) {
            throw cancelado
        } catch (failure: Exception) {
            if (activo.get()) {
                // A single PDF gets errorPdf's messages; any other selection uses errorDocumento.
                error = if (seleccionados.size == 1 &&
                    seleccionados.single().tipoMime == "application/pdf"
                ) errorPdf(failure) else errorDocumento(failure)
            }
        } finally {
            // Resetting the trigger to null re-runs this effect, which returns at once, and allows
            // a new read.
            if (activo.get()) {
                trabajando = false
                leerOrigen = null
            }
        }
    }

    if (abierto) Dialog(
        onDismissRequest = {
            if (!trabajando) {
                // Dismissing is ignored while a read runs. Otherwise everything is reset and
                // captures are deleted, so reopening starts with an empty selection.
                abierto = false
                propuesta = null
                error = null
                limpiarArchivos()
            }
        }
    ) {
        Surface(shape = MaterialTheme.shapes.large) {
            // The dialog body receives the state holders themselves, so it reads and writes the
            // same state as this function.
            ConImportacionDocumentoLambda(
                owner, seleccionarDocumento, seleccionarFotos,
                contexto, fotoPendienteState, ownerFotoPendienteState, capturarFoto,
                errorState, archivosState, trabajandoState, leerOrigenState, abiertoState, propuestaState,
                onAccept, ownerSelectorState
            )()
        }
    }
}

/**
 * The cause comes from the cause field of an HTTP error's JSON body, or from the exception message
 * when there is no HTTP error or the body is not JSON. Local checks throw causes such as
 * document_files_limit, so they map the same way.
 */
fun errorDocumento(error: Exception): ErrorImportacionPdf {
    val http = error as? CapturaHttpException
    val causa = http?.let {
        runCatching { JSONObject(it.response).optString("cause") }.getOrNull() ?: error.message
    } ?: error.message
    // Known causes map to fixed messages built without the second argument; everything falling
    // through below passes true.
    when (causa) {
        "document_files_invalid", "document_mixed_files", "document_files_limit" ->
            return ErrorImportacionPdf("Elige un solo documento o hasta 5 fotos de sus páginas. No combines documentos con fotos.")
        "document_too_large", "document_image_too_large", "document_total_too_large" ->
            return ErrorImportacionPdf("Cada archivo debe pesar hasta 5 MB y el conjunto hasta 20 MB. Prueba con una copia más ligera.")
        "document_invalid", "document_unreadable", "document_image_invalid" ->
            return ErrorImportacionPdf("No pude leer este archivo. Elige otra copia legible o continúa escribiendo tu descripción.")
        "document_type_unsupported", "document_format_unsupported" ->
            return ErrorImportacionPdf("Usa PDF, Word, ODT, RTF, TXT o MD; para páginas impresas, fotos JPG, PNG o WebP.")
        "document_text_empty" ->
            return ErrorImportacionPdf("No encontramos texto legible en el documento. Prueba con otra copia o con fotos claras de sus páginas.")
        "document_text_too_large" ->
            return ErrorImportacionPdf("El documento contiene demasiado texto. Guarda una copia con sólo la descripción del puesto.")
    }
    // Checked only after the cause table, so a 413 carrying a known cause such as
    // document_too_large gets that cause's message.
    if (http?.status == 413) return ErrorImportacionPdf(
        "No pudimos recibir estos archivos por su tamaño. Prueba con copias más ligeras."
    )
    // Example: a 409 whose body has an unknown cause matches no branch above and gives the
    // position-changed message; a timeout exception with no HTTP error gives the slow-read
    // message.
    val mensaje = when {
        http?.status in setOf(401, 403) ||
            causa == "session_required" ||
            causa == "h03_session_required" ->
            "Vuelve a ingresar a tu cuenta. Tu descripción no cambió."

        http?.status == 409 ->
            "El puesto cambió mientras leíamos el documento. Vuelve a intentarlo con la versión actual."
        http?.status in setOf(408, 504) ||
            error is SocketTimeoutException ->
            "La lectura tardó más de lo esperado. Puedes reintentar; tu descripción sigue intacta."

        else -> "No pude preparar la descripción ahora. Puedes reintentar con estos archivos o continuar escribiendo. Tu descripción sigue intacta."
    }
    return ErrorImportacionPdf(mensaje, true)
}
