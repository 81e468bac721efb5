/*
 * Loads, uploads and removes one organization's logo for a single session subject, reporting each
 * step through publish. Every public call marks the state as loading or saving, publishes it and
 * runs request on a background thread. The outcome is posted to the main looper, mapped to a new
 * state or a Spanish error message, and published. close stops the executor, and results that
 * arrive after it are dropped.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LogoOrganizacionController(
    context: Context,
    private val subject: String,
    private val organizationId: String,
    private val publish: (LogoOrganizacionEstado) -> Unit
) {
    private val app = context.applicationContext
    private val guard = Any()
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread means requests run one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val store = SecureSessionStore(app)
    private val scoped = InicioSesionProtegida(store, subject, { !closed }, guard)
    private val token = RestoreAccessToken(
        scoped,
        HttpRefreshTokenAdapter(subject),
        { System.currentTimeMillis() / 1000 }
    )
    private var state = LogoOrganizacionEstado()
    /**
     * Set before each request and cleared only in the posted callback, so a call made while one is
     * in flight returns early.
     */
    private var busy = false
    @Volatile private var closed = false

    init {
        // Ids must be one or more letters, digits, underscores or hyphens; anything else,
        // including an empty id, throws IllegalArgumentException at construction.
        require(organizationId.matches(Regex("[A-Za-z0-9_-]+")))
    }

    fun cargar() {
        if (busy || closed) return
        execute(write = false) { request(null) }
    }

    fun subir(uri: Uri) {
        // The default state has cargando = true, so uploads and removals are ignored until a
        // published state clears it, as every failure result does.
        if (busy || closed || state.cargando) return
        execute(write = true) { request(prepararLogoOrganizacion(app, uri)) }
    }

    fun quitar() {
        if (busy || closed || state.cargando) return
        execute(write = true) { request(photo = null, clearing = true) }
    }

    private fun execute(write: Boolean, action: () -> LogoOrganizacionEstado) {
        busy = true
        state = state.copy(cargando = !write, guardando = write, error = null, aviso = null)
        publish(state)
        executor.execute {
            val result = runCatching(action)
            main.post {
                if (closed) return@post
                busy = false
                // For example, a CapturaHttpException with status 403, or a check failing with
                // session_required, yields the re-login message; cargando and guardando are reset
                // in every failure.
                state = result.fold(
                        onSuccess = { it },
                        onFailure = { error ->
                            state.copy(
                                cargando = false,
                                guardando = false,
                                error = when {
                                    (error as? CapturaHttpException)?.status == 409 ->
                                        "El logo cambió en otra pantalla. Actualiza antes de volver a elegir."
                                    (error as? CapturaHttpException)?.status in setOf(401, 403) ||
                                        error.message in setOf("session_required", "h03_session_required") ->
                                        "Vuelve a ingresar a tu cuenta para editar el logo."
                                    error.message == "logo_invalid" ->
                                        "Elige un logo JPG o PNG de hasta 10 MB. Lo adaptaremos antes de guardarlo."
                                    else ->
                                        "No pudimos guardar el logo. Tu organización sigue intacta; puedes reintentar o continuar sin logo."
                                }
                            )
                        }
                    )
                    .let { nextState ->
                        if (result.isSuccess && write) {
                            nextState.copy(aviso = "Logo actualizado.")
                        } else {
                            nextState
                        }
                    }
                publish(state)
            }
        }
    }

    // The session must still belong to this subject before, during and after the request.
    private fun request(
        photo: FotoCandidato?,
        clearing: Boolean = false
    ): LogoOrganizacionEstado {
        check(scoped.load()?.session?.subject == subject) { "session_required" }
        // Token retrieval holds guard, the same lock close() takes, so closed cannot flip partway
        // through it.
        val bearer = synchronized(guard) { token() }
        check(scoped.load()?.session?.subject == subject) { "session_required" }
        return solicitarLogoOrganizacion(
            organizationId,
            bearer,
            photo,
            clearing,
            state.version
        ).also {
            check(scoped.load()?.session?.subject == subject) { "session_required" }
        }
    }

    fun close() {
        synchronized(guard) {
            closed = true
        }
        // shutdownNow interrupts a running request; any result it still posts is discarded by the
        // closed check.
        executor.shutdownNow()
    }
}
