/*
 * Drives a screen that shows which Google and Facebook accounts are linked and starts a new link
 * through the browser. cargar and vincular each set busy, publish an interim state through
 * completed, and run repository work on one background thread. They then post back to the main
 * looper, build the next state and publish it again. A pending link record is held in memory and
 * in the store from the moment the browser opens until the next load, which turns it into a
 * message and clears it. close marks the controller closed, so callbacks posted later are dropped.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.util.concurrent.Executors

/**
 * completed receives every new state snapshot, and abrir receives the URI that repository.preparar
 * returns.
 */
class CuentasVinculadasController(
    context: Context,
    private val subject: String,
    private val completed: (CuentasVinculadasEstado) -> Unit,
    private val abrir: (URI) -> Unit,
    private val sessionGuard: Any = Any(),
) {
    /**
     * Results are applied on the main looper, so state, busy and pendiente are only changed there
     * once work finishes.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * With a single thread, listar and preparar never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The repository gets a check that is true while the controller is open, and it shares
     * sessionGuard, the lock that close takes.
     */
    private val repository = CuentasVinculadasRepository(context, subject, { !closed }, sessionGuard)
    private val pendingStore = CuentasVinculadasPendienteStore(context)
    private var state = CuentasVinculadasEstado()
    /**
     * A record saved earlier is picked up here, so a controller built after a browser round trip
     * can still confirm it.
     */
    private var pendiente = pendingStore.leer(subject)
    /**
     * Volatile because the repository's check reads it off the main thread.
     */
    @Volatile
    private var closed = false
    /**
     * Cleared only inside the main-thread callbacks, so a second request is ignored until the
     * first one ends.
     */
    private var busy = false

    fun aceptaRetorno(uri: String?): Boolean =
        CuentasVinculadas.aceptaRetorno(
            uri,
            pendiente,
            subject,
            System.currentTimeMillis() / 1000,
        )

    fun cargar() {
        if (closed || busy) return
        busy = true
        state = state.copy(cargando = true, error = null)
        completed(state)
        // runCatching turns any exception from listar into a failure result, which is then handled
        // on the main thread.
        executor.execute {
            val resultado = runCatching { repository.listar() }
            main.post {
                // After close no state is applied and completed is not called.
                if (closed) return@post
                busy = false
                // With no pending record, or an expired one, the earlier message is kept. If the
                // reloaded data confirms the provider, a success message is shown; otherwise a
                // retry message is shown.
                resultado.onSuccess { datos ->
                    val mensaje =
                        pendiente?.let { actual ->
                            if (!actual.vigentePara(
                                    subject,
                                    System.currentTimeMillis() / 1000,
                                )
                            ) {
                                state.mensaje
                            } else if (actual.confirmada(
                                    subject,
                                    System.currentTimeMillis() / 1000,
                                    datos,
                                )
                            ) {
                                "Tu cuenta de ${CuentasVinculadas.nombre(actual.provider)} " +
                                    "quedó vinculada a Nordaza."
                            } else {
                                "${CuentasVinculadas.nombre(actual.provider)} aún no está vinculado. " +
                                    "Puedes volver a intentarlo."
                            }
                        } ?: state.mensaje
                    state =
                        state.copy(
                            cargando = false,
                            google = datos.google,
                            facebook = datos.facebook,
                            puedeVincular = datos.puedeVincular,
                            vinculando = null,
                            mensaje = mensaje,
                            error = null,
                        )
                    // The pending record is used once, so the outcome message appears only after
                    // the first load following the link attempt.
                    pendiente = null
                    pendingStore.limpiar(subject)
                }
                // A failure also drops the pending record and sets puedeVincular to false, which
                // blocks vincular until a load succeeds.
                resultado.onFailure { error ->
                    pendiente = null
                    pendingStore.limpiar(subject)
                    state =
                        state.copy(
                            cargando = false,
                            puedeVincular = false,
                            vinculando = null,
                            error = mensajeError(
                                error,
                                "No pudimos consultar tus cuentas. Vuelve a intentarlo.",
                            ),
                        )
                }
                completed(state)
            }
        }
    }

    /**
     * The provider's current flag must be exactly false. For example, before the first load
     * state.google is null, null != false holds, and the call returns. Any provider other than
     * google is checked against the facebook flag.
     */
    fun vincular(provider: String) {
        if (closed || busy ||
            pendiente != null || provider !in CuentasVinculadas.PROVEEDORES ||
            !state.puedeVincular ||
            (if (provider == "google") state.google else state.facebook) != false
        ) {
            return
        }
        busy = true
        state =
            state.copy(
                vinculando = provider,
                mensaje = null,
                error = null,
            )
        completed(state)
        executor.execute {
            val resultado = runCatching { repository.preparar(provider) }
            main.post {
                if (closed) return@post
                busy = false
                resultado.onSuccess { uri ->
                    pendiente =
                        VinculacionCuentaPendiente(
                            subject = subject,
                            provider = provider,
                            desde = System.currentTimeMillis() / 1000,
                        )
                    // The record is saved before the browser opens, so the return can be matched.
                    // If saving or opening throws, both the memory copy and the stored copy are
                    // undone.
                    runCatching {
                        pendingStore.guardar(requireNotNull(pendiente))
                        abrir(uri)
                    }.onFailure {
                        pendiente = null
                        pendingStore.limpiar(subject)
                        state =
                            state.copy(
                                vinculando = null,
                                error = "No se pudo abrir el navegador. Vuelve a intentarlo.",
                            )
                    }
                }
                resultado.onFailure { error ->
                    state =
                        state.copy(
                            vinculando = null,
                            error = mensajeError(error, "No pudimos iniciar la vinculación. Vuelve a intentarlo."),
                        )
                }
                // On success vinculando stays set while the browser is open; the next cargar
                // clears it.
                completed(state)
            }
        }
    }

    /**
     * closed is set while holding sessionGuard. shutdownNow interrupts the running task, and its
     * posted callback is skipped.
     */
    fun close(cancelarPendiente: Boolean = false) {
        synchronized(sessionGuard) { closed = true }
        if (cancelarPendiente) {
            pendiente = null
            pendingStore.limpiar(subject)
        }
        executor.shutdownNow()
    }

    /**
     * An HTTP 401, or either of the listed session messages, gives the session-expired text; any
     * other error gives the fallback.
     */
    private fun mensajeError(error: Throwable, fallback: String): String =
        if ((error as? CapturaHttpException)?.status == 401 ||
            error.message in setOf(
                "session_required",
                "h03_session_required",
            )
        ) {
            "Tu sesión venció. Vuelve a iniciar sesión en Nordaza."
        } else {
            fallback
        }
}
