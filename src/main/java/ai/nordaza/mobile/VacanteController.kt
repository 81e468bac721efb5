/*
 * Drives a vacancy screen: actions from the UI change a VacanteCoordinator, the repository and
 * journal work for them runs one at a time on a background thread, and each new state is handed to
 * `publicar` on the main thread. `comenzar()` hands out a token, and `vigente(token)` is checked
 * before results are applied, so a newer request makes older results go unapplied. The recovery
 * journal is read once, lazily, and later rewritten by `checkpoint` on a second executor, after
 * edits with a delay. A pending creation request (`solicitudPendiente`) is sent again before other
 * loads go on. After `close()` the action methods return early and both executors are shut down.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URISyntaxException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONException

/**
 * Holds the collaborators behind the public constructors; with `readOnly` the journal is never
 * read or written and `sendPending` returns false without sending.
 */
class VacanteController private constructor(
    private val recursos: RecursosVacante,
    private val publicar: (VacanteState) -> Unit,
    private val onLoginRequired: () -> Unit,
    private val onCompletarPuesto: (String) -> Unit,
    private val onPrepararProceso: (String) -> Unit,
    private val readOnly: Boolean = false,
) {
    /**
     * Builds the resources from the application context rather than the given one, and may throw
     * URISyntaxException while doing so.
     */
    @Throws(URISyntaxException::class)
    constructor(
        context: Context,
        snapshot: SessionSnapshot,
        publicar: (VacanteState) -> Unit,
        onLoginRequired: () -> Unit = {},
        onCompletarPuesto: (String) -> Unit = {},
        onPrepararProceso: (String) -> Unit = {},
        readOnly: Boolean = false,
    ) : this(
        recursos = recursosAndroid(context.applicationContext, snapshot),
        publicar = publicar,
        onLoginRequired = onLoginRequired,
        onCompletarPuesto = onCompletarPuesto,
        onPrepararProceso = onPrepararProceso,
        readOnly = readOnly,
    )

    /**
     * Takes the repository and journal directly; `readOnly` stays false here, and by default no
     * puesto counts as having a pending capture.
     */
    constructor(
        repository: VacanteRepository,
        journal: VacanteJournal,
        publicar: (VacanteState) -> Unit,
        onLoginRequired: () -> Unit = {},
        onCompletarPuesto: (String) -> Unit = {},
        tieneCapturaPendiente: (String) -> Boolean = { false },
        organizationId: String? = null,
        onPrepararProceso: (String) -> Unit = {},
    ) : this(
        RecursosVacante(repository, journal, organizationId, tieneCapturaPendiente),
        publicar,
        onLoginRequired,
        onCompletarPuesto,
        onPrepararProceso,
    )

    private val coordinator = VacanteCoordinator(recursos.organizationId)
    /**
     * All actions share one thread, so journal reads and repository calls from different actions
     * never overlap; checkpoints use their own thread so they do not wait behind network calls.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val checkpointExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serializes the journal read, each journal write and `close`, so no write can start once
     * `closed` is set inside this lock.
     */
    private val journalGuard = Any()

    @Volatile
    private var closed = false

    @Volatile
    private var journalRead = false
    /**
     * The recovery value last read or written, guarded by `journalGuard`, and compared to skip
     * writing an unchanged value.
     */
    private var lastCheckpoint: VacanteRecuperacion? = null
    /**
     * The step `reintentar` replays when no creation request is pending.
     */
    private var lastAction: (() -> Unit)? = null
    /**
     * Request ids for which the prepare-process navigation was already sent; `add` returns false
     * for a repeated id.
     */
    private val destinosNotificados = linkedSetOf<String>()

    /**
     * One shared instance so `removeCallbacks` can cancel a checkpoint that is still waiting.
     */
    private val checkpointTask = Runnable {
        checkpointAsync()
    }

    val state: VacanteState get() = coordinator.state

    private fun active(): Boolean = !closed && recursos.activa()

    /**
     * Called from any thread; a posted publish checks `active()` again because `close` may run
     * before the post is handled.
     */
    private fun publish() {
        if (!active()) return
        if (Looper.myLooper() == main.looper) {
            publicar(coordinator.state)
        } else main.post {
            if (active()) publicar(coordinator.state)
        }
    }

    /**
     * Runs at most once; it installs the stored recovery into the coordinator and records it as
     * `lastCheckpoint`, so the first checkpoint does not rewrite the same value.
     */
    private fun readJournal() {
        if (readOnly) return
        synchronized(journalGuard) {
            if (journalRead || closed) return
            val value = recursos.journal.leer()
            coordinator.instalarRecuperacion(value)
            lastCheckpoint = value
            journalRead = true
        }
    }

    /**
     * Does nothing until the journal has been read, so state from before that read cannot
     * overwrite the stored recovery; a null recovery clears the journal instead of saving.
     */
    @Throws(JSONException::class)
    private fun checkpoint() {
        if (readOnly) return
        synchronized(journalGuard) {
            if (!journalRead || closed) return
            val recuperacion = coordinator.recuperacion()
            if (recuperacion == lastCheckpoint) return
            if (recuperacion == null) recursos.journal.limpiar() else recursos.journal.guardar(recuperacion)
            lastCheckpoint = recuperacion
        }
    }

    /**
     * A write failure turns into a notice on screen instead of an exception; a rejected submit is
     * ignored only when the controller is already closed.
     */
    private fun checkpointAsync() {
        if (closed) return
        try {
            checkpointExecutor.execute {
                if (!active()) return@execute
                try {
                    checkpoint()
                } catch (_: Exception) {
                    coordinator.aviso(
                        "No se pudo conservar la última edición en este dispositivo. " +
                            "Mantén esta pantalla abierta y vuelve a intentar guardar.",
                    )
                    publish()
                }
            }
        } catch (error: RejectedExecutionException) {
            if (!closed) throw error
        }
    }

    /**
     * Each edit restarts the 400 ms wait: edits at 0, 100 and 300 ms give one checkpoint at about
     * 700 ms.
     */
    private fun scheduleCheckpoint() {
        main.removeCallbacks(checkpointTask)
        main.postDelayed(checkpointTask, 400)
    }

    /**
     * Used once the server has confirmed the vacancy, so a failed recovery write only adds a
     * notice and does not mark the action as failed.
     */
    private fun afterConfirmedCheckpoint() {
        try {
            checkpoint()
        } catch (_: Exception) {
            coordinator.aviso(
                "La vacante está guardada. Su copia de recuperación se actualizará al volver a entrar.",
            )
        }
    }

    /**
     * A 401 status or either session message counts as an expired session; the login callback runs
     * on the main thread and only if `puedePedirLogin()` allows it.
     */
    private fun loginIfNeeded(error: Throwable) {
        val sesionCaducada = (error as? CapturaHttpException)?.status == 401 ||
            error.message in setOf("session_required", "h03_session_required")
        if (sesionCaducada) main.post {
            if (!closed && recursos.puedePedirLogin()) onLoginRequired()
        }
    }

    /**
     * A failing action is recorded with its token, may lead to login, and gets a best-effort
     * checkpoint; `publish` runs afterwards in both the success and failure paths.
     */
    private fun execute(token: Long? = null, action: () -> Unit) {
        if (closed) return
        try {
            executor.execute {
                if (!active()) {
                    // Sin sesión activa se ofrece volver a iniciar sesión.
                    main.post {
                        if (!closed && recursos.puedePedirLogin()) onLoginRequired()
                    }
                    return@execute
                }
                try {
                    action()
                } catch (error: Exception) {
                    if (closed) return@execute
                    coordinator.fallida(error, token)
                    loginIfNeeded(error)
                    runCatching { checkpoint() }
                }
                publish()
            }
        } catch (error: RejectedExecutionException) {
            if (!closed) throw error
        }
    }

    /**
     * A pending request is resent first, and if that send fails the lists are not loaded; the
     * token is checked again because another action may have started meanwhile.
     */
    fun cargar() {
        if (closed) return
        lastAction = { cargar() }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            if (state.solicitudPendiente != null && !sendPending()) return@execute
            if (!active() || !coordinator.vigente(token)) return@execute
            loadLists(token)
        }
    }

    /**
     * If checking for a pending capture throws, the puesto is treated as having one; creation is
     * then disabled and the notice is put first, with `distinct` dropping a copy already present.
     */
    private fun loadLists(token: Long) {
        val puestos = recursos.repository.puestos()
            .map { puesto ->
                val hayCapturaPendiente = runCatching {
                    recursos.tieneCapturaPendiente(puesto.puestoId)
                }.getOrDefault(true)
                if (hayCapturaPendiente) {
                    puesto.copy(
                        puedeCrearVacante = false,
                        pendientes = (
                            listOf(
                                "Hay cambios de la descripción pendientes en este dispositivo.",
                            ) + puesto.pendientes
                            ).distinct(),
                    )
                } else {
                    puesto
                }
            }
        val vacantes = recursos.repository.listar()
        if (active()) coordinator.listas(token, puestos, vacantes)
    }

    /**
     * A puesto that cannot create a vacancy goes straight to the completion path without calling
     * the repository.
     */
    fun preparar(puesto: PuestoParaVacante) {
        prepare(puesto.puestoId, puesto.revisionConfirmada, !puesto.puedeCrearVacante)
    }

    fun preparar(puestoId: String, revisionEsperada: Long? = null) {
        prepare(puestoId, revisionEsperada, knownIncomplete = false)
    }

    private fun prepare(
        puestoId: String,
        revisionEsperada: Long?,
        knownIncomplete: Boolean,
    ) {
        if (closed) return
        // While a creation request waits for confirmation, a new preparation is refused with a
        // notice.
        if (state.solicitudPendiente != null) {
            coordinator.aviso("Recupera primero la confirmación de la vacante pendiente.")
            publish()
            return
        }
        lastAction = { prepare(puestoId, revisionEsperada, knownIncomplete) }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            if (state.solicitudPendiente != null) {
                sendPending()
                return@execute
            }
            if (!active() || !coordinator.vigente(token)) return@execute
            // Marks the puesto as needing completion and opens it on the main thread, checking on
            // both threads that the token is still current.
            fun completar() {
                if (active() && coordinator.vigente(token)) {
                    coordinator.puestoPendiente(token, puestoId)
                    publish()
                    main.post {
                        if (active() && coordinator.vigente(token)) {
                            onCompletarPuesto(puestoId)
                        }
                    }
                }
            }
            if (knownIncomplete || recursos.tieneCapturaPendiente(puestoId)) {
                completar()
                return@execute
            }
            val preparada = try {
                recursos.repository.preparar(puestoId)
            } catch (error: CapturaHttpException) {
                when (error.status) {
                    // A 409 or 422 leads to completion; any other status is rethrown to `execute`
                    // and recorded as a failure.
                    409, 422 -> {
                        // Con 409 o 422 se pide completar el puesto en lugar de fallar.
                        completar()
                        return@execute
                    }
                    else -> throw error
                }
            }
            if (!active() || !coordinator.vigente(token)) return@execute
            // A response for a different puesto throws here and is handled by `execute` as a
            // failed action.
            require(preparada.puestoId == puestoId) { "vacante_preparation_scope_invalid" }
            coordinator.preparada(token, preparada, revisionEsperada)
            checkpointAsync()
        }
    }

    /**
     * Runs on the caller's thread; nothing is published or scheduled when the coordinator reports
     * no change.
     */
    fun editar(value: FormularioVacante) {
        if (!active()) return
        if (coordinator.editar(value)) {
            publish()
            scheduleCheckpoint()
        }
    }

    fun crear() {
        crearConDestino(DestinoVacanteGuardada.LISTA_VACANTES)
    }

    fun crearYLanzar() {
        crearConDestino(DestinoVacanteGuardada.PREPARAR_PROCESO)
    }

    /**
     * Ignored while loading; a null result from `comenzarCreacion` publishes the state without
     * sending anything.
     */
    private fun crearConDestino(destino: DestinoVacanteGuardada) {
        if (closed || state.cargando) return
        lastAction = { crearConDestino(destino) }
        val comprometida = coordinator.comenzarCreacion(destino)
        publish()
        if (comprometida == null) return
        // The send below writes its own checkpoint, so a delayed one waiting from earlier edits is
        // cancelled.
        main.removeCallbacks(checkpointTask)
        execute {
            // Tras crear desde la lista se recargan puestos y vacantes.
            if (sendPending() && active() && state.pantalla == PantallaVacante.LISTA_VACANTES) {
                // The reload clears notices, so the saved-vacancy notice is put back after it.
                val guardada = state.aviso
                val token = coordinator.comenzar()
                publish()
                loadLists(token)
                guardada?.let(coordinator::aviso)
            }
        }
    }

    /**
     * Returns true only when the server confirmed the vacancy and the controller is still active;
     * the journal is written before the create call.
     */
    private fun sendPending(): Boolean {
        if (readOnly) return false
        val comprometida = coordinator.comenzarCreacion() ?: return false
        publish()
        try {
            checkpoint()
            if (!active()) return false
            val confirmada = recursos.repository.crear(comprometida)
            if (!active()) return false
            coordinator.creada(comprometida, confirmada)
            lastAction = { cargar() }
            afterConfirmedCheckpoint()
            publish()
            if (comprometida.destino == DestinoVacanteGuardada.PREPARAR_PROCESO) {
                // Se navega una sola vez por petición y solo si la vacante guardada
                // sigue siendo la confirmada.
                main.post {
                    if (active() && state.guardada?.resumen?.vacanteId == confirmada.resumen.vacanteId &&
                        destinosNotificados.add(comprometida.requestId)
                    ) {
                        onPrepararProceso(confirmada.resumen.vacanteId)
                    }
                }
            }
            return true
        } catch (error: Exception) {
            if (closed) return false
            coordinator.fallida(error)
            runCatching { checkpoint() }
            // If the coordinator no longer holds a pending request, retrying prepares the same
            // puesto again at its confirmed revision; otherwise the previous retry step is kept.
            lastAction = if (coordinator.state.solicitudPendiente == null) {
                { preparar(comprometida.puestoId, comprometida.revisionConfirmada) }
            } else lastAction
            loginIfNeeded(error)
            publish()
            return false
        }
    }

    /**
     * A pending request is always resent first; without a recorded step, retrying loads the lists.
     */
    fun reintentar() {
        if (closed || state.cargando) return
        if (state.solicitudPendiente != null) crear() else (lastAction ?: { cargar() }).invoke()
    }

    /**
     * Refused while a creation request is pending; a pending request found in the journal is sent
     * instead of recovering the vacancy.
     */
    fun recuperar(vacante: VacanteResumen) {
        if (closed || state.solicitudPendiente != null) return
        lastAction = { recuperar(vacante) }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            if (state.solicitudPendiente != null) {
                sendPending()
                return@execute
            }
            val guardada = recursos.repository.recuperar(vacante.vacanteId)
            if (active()) coordinator.recuperada(token, vacante.vacanteId, guardada)
        }
    }

    fun volver() {
        if (closed) return
        coordinator.volver()
        publish()
        checkpointAsync()
    }

    /**
     * Lists are reloaded only when `volver()` returns true; otherwise the current state is just
     * published.
     */
    fun nuevo() {
        if (closed) return
        if (coordinator.volver()) cargar() else publish()
    }

    /**
     * The final checkpoint runs inside the lock before `closed` is set, so the closed check in
     * `checkpoint` does not skip it; the second check handles two concurrent calls.
     */
    fun close() {
        if (closed) return
        main.removeCallbacks(checkpointTask)
        synchronized(journalGuard) {
            if (closed) return
            runCatching { checkpoint() }
            closed = true
            recursos.cerrar()
        }
        // Tasks already queued still run but find `active()` false and return without acting;
        // later submits are rejected and ignored because `closed` is set.
        executor.shutdown()
        checkpointExecutor.shutdown()
    }
}
