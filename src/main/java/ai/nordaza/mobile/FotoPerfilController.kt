/*
 * Runs profile-photo loads and edits on one background thread and posts each result to the main
 * thread, where it becomes a new FotoPerfilEstado passed to completed. Public actions do nothing
 * while a request is in flight or after close, and edits also need a gallery from an earlier load.
 * busy and state change only outside the worker, in the caller and in main-thread posts. A 409
 * failure starts an automatic reload that keeps the conflict message.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

internal class FotoPerfilController(
    context: Context,
    private val subject: String,
    private val sessionGuard: Any = Any(),
    private val completed: (FotoPerfilEstado) -> Unit
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * There is one worker thread, and busy lets only one action be started at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The repository gets the same sessionGuard and a check on closed, and close sets closed while
     * holding that lock.
     */
    private val repository = FotoPerfilRepository(
        app,
        subject,
        canPublish = { !closed },
        sessionGuard = sessionGuard
    )

    /**
     * Volatile because the worker reads it through canPublish while close writes it.
     */
    @Volatile
    private var closed = false

    /**
     * Set when ejecutar starts and cleared only when its result is posted, so it stays true if
     * close ran first.
     */
    private var busy = false
    private var state = FotoPerfilEstado()

    fun cargar() {
        if (closed || busy) return
        ejecutar(edicion = false) { repository.listar() }
    }

    fun seleccionar(id: String) = editar { repository.seleccionar(it, id) }

    fun quitarActual() = editar(repository::quitarActual)

    fun eliminar(id: String) = editar { repository.eliminar(it, id) }

    /**
     * Image preparation sits inside the action, so it runs on the worker and its failures reach
     * mensajeError.
     */
    fun subir(uri: Uri) = editar {
        repository.subir(it, prepararFotoPerfil(app, uri))
    }

    private fun editar(action: (GaleriaPerfil) -> GaleriaPerfil) {
        if (closed || busy) return
        // Failed requests keep the old gallery, so edits are ignored only until the first
        // successful load.
        val galeria = state.galeria ?: return
        ejecutar(edicion = true) { action(galeria) }
    }

    private fun ejecutar(edicion: Boolean, aviso: String? = null, action: () -> GaleriaPerfil) {
        busy = true
        // A load sets cargando and an edit sets guardando. The old message and error are cleared;
        // a reload after a conflict keeps the conflict's error (aviso).
        state = state.copy(cargando = !edicion, guardando = edicion, mensaje = null, error = aviso)
        completed(state)
        executor.execute {
            val result = runCatching(action)
            main.post {
                // After close the result is dropped and completed is not called again.
                if (closed) return@post
                busy = false
                // Success builds a fresh state, which clears both flags and replaces the gallery;
                // failure keeps the gallery and sets the error.
                state = result.fold(
                    onSuccess = {
                        FotoPerfilEstado(
                            galeria = it,
                            mensaje = if (edicion) "Foto actualizada." else null,
                            error = aviso
                        )
                    },
                    onFailure = {
                        state.copy(cargando = false, guardando = false, error = mensajeError(it))
                    }
                )
                completed(state)
                // Reload the gallery after a conflict, keeping the conflict's error on screen.
                val http = result.exceptionOrNull() as? CapturaHttpException
                // For example, an edit fails with 409, so the error is shown, busy is set again
                // and listar runs with that error passed as aviso.
                if (http?.status == 409) ejecutar(edicion = false, aviso = state.error) { repository.listar() }
            }
        }
    }

    /**
     * Order matters: a 401 is checked first, and a 409 whose response is photo_gallery_full
     * reports a full gallery, not a conflict.
     */
    private fun mensajeError(error: Throwable): String {
        val http = error as? CapturaHttpException
        return when {
            http?.status == 401 || error.message == "session_required" ->
                "Tu sesión venció. Vuelve a ingresar a Nordaza."
            http?.response == "photo_gallery_full" || error.message == "photo_gallery_full" ->
                "Tu galería está llena. Elimina una foto antes de subir otra."
            http?.status == 409 ->
                "Tu foto cambió en otra pantalla. Actualizamos la galería; vuelve a elegir."
            http?.response in setOf("photo_not_found", "photo_selection_invalid") ->
                "La foto ya no está disponible. Actualiza la galería."
            error.message == "photo_upload_invalid" ->
                "Elige una imagen JPG o PNG que pueda abrirse en tu teléfono."
            else -> "No pudimos actualizar tus fotos. Vuelve a intentarlo."
        }
    }

    /**
     * Posts that are already queued see closed and return before touching state.
     */
    fun close() {
        synchronized(sessionGuard) { closed = true }
        executor.shutdownNow()
    }
}

fun leerGaleriaPerfil(json: JSONObject): GaleriaPerfil {
    fun foto(value: JSONObject) = FotoCandidato(value.getString("mime"), value.getString("base64"))

    val images = json.getJSONArray("galeria")
    // Rejects more than 12 images before any entry is parsed.
    require(images.length() <= 12)
    val version = json.getLong("version")
    val origen = json.getString("origen")
    val actual = json.optJSONObject("foto")?.let { foto(it) }
    // Null when the key is missing or holds JSON null.
    val fotoId = json.optString("fotoId").takeUnless { json.isNull("fotoId") }
    val galeria = (0 until images.length()).map { i ->
        val item = images.getJSONObject(i)
        ImagenPerfil(item.getString("id"), item.getString("origen"), foto(item.getJSONObject("foto")))
    }
    return GaleriaPerfil(version, origen, actual, fotoId, galeria)
}
