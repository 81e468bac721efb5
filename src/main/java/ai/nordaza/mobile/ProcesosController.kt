/*
 * Drives the processes screen and its nested interview, results, follow-up and offer views. Each
 * public action checks guards, has the coordinator start a token and publishes a loading state,
 * then hands the network work to one background thread. That thread feeds results back into the
 * coordinator only while the controller is active, and state is delivered on the main looper. A
 * recovery journal is read once per controller under journalGuard and rewritten only when the
 * coordinator's recovery changes. The nested controllers are created lazily and exposed through
 * *Opened flags, and close() must be the last call.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONException

/**
 * The private constructor receives a ready RecursosProcesos. Both public constructors only build
 * one and forward the publish callback, the login callback and readOnly unchanged.
 */
class ProcesosController private constructor(
    private val recursos: RecursosProcesos,
    private val publicar: (ProcesosState) -> Unit,
    private val onLoginRequired: () -> Unit,
    private val readOnly: Boolean = false,
) {
    /**
     * Takes context.applicationContext rather than the passed context, so the resources are built
     * with the application context.
     */
    constructor(
        context: Context,
        snapshot: SessionSnapshot,
        publicar: (ProcesosState) -> Unit,
        onLoginRequired: () -> Unit = {},
        readOnly: Boolean = false,
    ) : this(
        recursosProcesosAndroid(context.applicationContext, snapshot),
        publicar,
        onLoginRequired,
        readOnly,
    )

    /**
     * This path passes no agenda, seguimiento or oferta journal, so those stay whatever
     * RecursosProcesos leaves by default. The features gated on them (programar, opening
     * seguimiento in ranking, ofertaContrato) depend on that.
     */
    constructor(
        repository: ProcesosRepository,
        journal: ProcesosJournal,
        publicar: (ProcesosState) -> Unit,
        organizationId: String? = null,
        onLoginRequired: () -> Unit = {},
        estructuradaJournal: EntrevistaEstructuradaJournal? = null,
        readOnly: Boolean = false,
    ) : this(
        RecursosProcesos(
            repository = repository,
            journal = journal,
            organizationId = organizationId,
            estructuradaJournal = estructuradaJournal,
        ),
        publicar,
        onLoginRequired,
        readOnly,
    )

    /**
     * Holds the module's core state and request tokens. Every list, launch, pause, expansion and
     * interview transition goes through it.
     */
    private val coordinator = ProcesosCoordinator(recursos.organizationId)

    /**
     * This single worker thread is shared with every nested controller. Network and journal work
     * therefore run one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Debounced checkpoints run on their own thread so that journal writes do not wait behind
     * network calls queued on executor.
     */
    private val checkpointExecutor = Executors.newSingleThreadExecutor()
    /**
     * publish posts here when called off the main thread, and the debounced checkpointTask is
     * scheduled here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serializes readJournal, checkpoint and close, because checkpoint runs from executor,
     * checkpointExecutor and the caller of close.
     */
    private val journalGuard = Any()
    /**
     * Kept as one instance so that main.removeCallbacks can cancel a pending debounced checkpoint.
     */
    private val checkpointTask = Runnable { checkpointAsync() }
    /** Último estado durable confirmado; evita reescrituras iguales. */
    private var lastCheckpoint: RecuperacionProceso? = null
    /**
     * Written under journalGuard on the worker thread but read without the lock by lanzar,
     * confirmarPausa, reanudar, ampliar and entrevista. None of them submits until the journal has
     * been read.
     */
    @Volatile
    private var journalRead = false
    /**
     * Once true, execute and checkpointAsync submit nothing, and already posted callbacks skip
     * their work.
     */
    @Volatile
    private var closed = false
    /**
     * What reintentar repeats when nothing is pending. When it is null, reintentar falls back to
     * cargar.
     */
    private var lastAction: (() -> Unit)? = null
    /**
     * These flags mark which nested views are open. state exposes a nested controller's state only
     * while its flag is set, and the delegating methods ignore calls otherwise.
     */
    private var agendaOpened = false
    private var estructuradaOpened = false
    private var resultadosOpened = false
    private var seguimientoOpened = false
    private var ofertaOpened = false
    /**
     * Concurrent map because expandir and sendInterview write it on the worker thread while state
     * reads it on the main thread. It maps procesoId to the preselected count.
     */
    private val selectedCounts = ConcurrentHashMap<String, Int>()
    /**
     * requireNotNull throws on first access if agendaJournal is null. programar checks the journal
     * before agendaOpened is set, so this controller is only built once that check has passed.
     */
    private val agendaController by lazy {
        AgendaEntrevistasController(
            repository = recursos.repository,
            journal = requireNotNull(recursos.agendaJournal),
            executor = executor,
            active = ::active,
            publish = ::publish,
            login = ::loginIfNeeded,
            readOnly = readOnly,
        )
    }
    /**
     * Only opened after estructuradaJournal has been checked to be non-null, so requireNotNull
     * here does not fail on those paths.
     */
    private val estructuradaController by lazy {
        EntrevistaEstructuradaController(
            repository = recursos.repository,
            journal = requireNotNull(recursos.estructuradaJournal),
            executor = executor,
            active = ::active,
            publish = ::publish,
            login = ::loginIfNeeded,
        )
    }
    /**
     * Needs no journal. It shares the worker thread, the activity check, publish and the login
     * hook with the other nested controllers.
     */
    private val resultadosController by lazy {
        ResultadosEntrevistaController(
            repository = recursos.repository,
            executor = executor,
            active = ::active,
            publish = ::publish,
            login = ::loginIfNeeded,
        )
    }
    /**
     * Only opened from ranking, and only when seguimientoJournal is non-null.
     */
    private val seguimientoController by lazy {
        SeguimientoEntrevistasController(
            repository = recursos.repository,
            journal = requireNotNull(recursos.seguimientoJournal),
            executor = executor,
            active = ::active,
            publish = ::publish,
            login = ::loginIfNeeded,
            readOnly = readOnly,
        )
    }
    /**
     * ofertaContrato checks ofertaJournal before setting ofertaOpened, which guards this
     * requireNotNull.
     */
    private val ofertaController by lazy {
        OfertaContratoController(
            repository = recursos.repository,
            journal = requireNotNull(recursos.ofertaJournal),
            executor = executor,
            active = ::active,
            publish = ::publish,
            login = ::loginIfNeeded,
        )
    }

    /**
     * Recomputed on every read as a fresh copy of the coordinator state merged with the open
     * nested states. Two reads in one method can therefore differ if the worker thread changed
     * something between them.
     */
    val state: ProcesosState
        get() = coordinator.state.copy(
            agendaEntrevistas = if (agendaOpened) agendaController.state else null,
            entrevistaEstructurada = if (estructuradaOpened) estructuradaController.state else null,
            resultadosEntrevistas = if (resultadosOpened) resultadosController.state else null,
            preseleccionadosPorProceso = selectedCounts.toMap(),
            seguimientoEntrevistas = if (seguimientoOpened) seguimientoController.state else null,
            ofertaContrato = if (ofertaOpened) ofertaController.state else null,
        )

    /**
     * Requires both that close() has not run and that recursos.activa() still holds. Tasks recheck
     * it after each blocking repository call.
     */
    private fun active(): Boolean = !closed && recursos.activa()

    /**
     * Does nothing when inactive. On the main thread it publishes at once; otherwise it posts and
     * rechecks active() at delivery, because close() may run in between.
     */
    private fun publish() {
        if (!active()) return
        if (Looper.myLooper() == main.looper) publicar(state)
        else main.post { if (active()) publicar(state) }
    }

    /** Lee el diario una sola vez e instala la recuperación. */
    private fun readJournal() {
        // Runs at most once per controller: a successful read sets journalRead, so later calls
        // return early. In readOnly mode nothing is read, so journalRead stays false and the
        // submitting actions stay disabled. If leer throws, the flag stays false and execute
        // records the error.
        synchronized(journalGuard) {
            if (readOnly || journalRead || !active()) return
            val recovered = recursos.journal.leer()
            coordinator.instalarRecuperacion(recovered)
            lastCheckpoint = recovered
            journalRead = true
        }
    }

    /** Guarda o limpia la recuperación sólo si cambió desde el último checkpoint. */
    @Throws(JSONException::class)
    private fun checkpoint() {
        // Skipped until the journal is read, so an unloaded coordinator cannot wipe the stored
        // recovery. A null recovery clears the journal; an equal one writes nothing.
        // lastCheckpoint changes only after the write succeeds, so a failed write is tried again
        // on the next call.
        synchronized(journalGuard) {
            if (readOnly || !journalRead) return
            val recovery = coordinator.recuperacion()
            if (recovery == lastCheckpoint) return
            if (recovery == null) recursos.journal.limpiar()
            else recursos.journal.guardar(recovery)
            lastCheckpoint = recovery
        }
    }

    /**
     * Runs checkpoint on checkpointExecutor. On failure it shows a warning instead of throwing,
     * since nobody waits on this task.
     */
    private fun checkpointAsync() {
        if (closed) return
        try {
            checkpointExecutor.execute {
                if (!active()) return@execute
                runCatching { checkpoint() }.onFailure {
                    coordinator.aviso("No se pudo conservar la última edición en este dispositivo. Vuelve a intentarlo antes de salir.")
                    publish()
                }
            }
        } catch (error: RejectedExecutionException) {
            // Sólo se ignora cuando close() ya apagó el ejecutor.
            if (!closed) throw error
        }
    }

    /**
     * Reacts only to HTTP 401 from a CapturaHttpException or to one of the two listed messages;
     * other errors are ignored. The login request is posted to the main looper.
     */
    private fun loginIfNeeded(error: Throwable) {
        val status = (error as? CapturaHttpException)?.status
        if (
            status == 401 ||
            error.message in listOf("session_required", "h03_session_required")
        ) {
            // Sólo se pide Login si el controlador sigue abierto y puede pedirlo.
            main.post { if (!closed && recursos.puedePedirLogin()) onLoginRequired() }
        }
    }

    /**
     * recoveryToken lets coordinator.fallida tie the failure to the request that started it.
     * submit passes none.
     */
    private fun execute(
        recoveryToken: Long? = null,
        action: () -> Unit,
    ) {
        if (closed) return
        try {
            executor.execute {
                // Cada tarea vuelve a validar que el controlador siga activo.
                if (!active()) {
                    // This branch is reached when closed is still false but recursos.activa() is
                    // false. In that case, login is requested if recursos.puedePedirLogin() allows
                    // it.
                    main.post { if (!closed && recursos.puedePedirLogin()) onLoginRequired() }
                    return@execute
                }
                try {
                    action()
                } catch (error: Exception) {
                    // La falla y el diario sólo se registran si el controlador sigue activo.
                    if (active()) {
                        // The failure is recorded first so that the following checkpoint persists
                        // the coordinator's post-failure recovery. A failing checkpoint here is
                        // swallowed so it cannot replace the original error.
                        coordinator.fallida(error, recoveryToken)
                        runCatching { checkpoint() }
                        loginIfNeeded(error)
                    } else {
                        loginIfNeeded(error)
                    }
                }
                // Runs after both success and failure. publish itself drops the update once the
                // controller is inactive.
                publish()
            }
        } catch (error: RejectedExecutionException) {
            // close() puede ganar la carrera entre el chequeo inicial y el submit.
            if (!closed) throw error
        }
    }

    /** Carga los procesos y, si el token sigue vigente, las vacantes. */
    private fun loadLists(token: Long) {
        // Between the two requests the token is checked again. If coordinator.vigente(token) has
        // become false, for example after a later comenzar, the vacancies are not requested and
        // the lists are not installed.
        val procesos = recursos.repository.listar()
        if (!active() || !coordinator.vigente(token)) return
        val vacantes = recursos.repository.vacantes()
        if (!active()) return
        coordinator.listas(token, procesos, vacantes)
    }

    /** Carga o reconcilia el estado del módulo. */
    fun cargar() {
        // The token is started and published before the background work, so the loading state
        // shows at once.
        if (closed) return
        lastAction = ::cargar
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            // Checked after readJournal because the installed recovery may carry a pending
            // operation. If sending it fails, the lists are not loaded and the failure stays on
            // screen.
            if (state.tieneOperacionPendiente && !sendPending()) return@execute
            if (!active() || !coordinator.vigente(token)) return@execute
            loadLists(token)
        }
    }

    /**
     * No token is started unless coordinator.seleccionar() accepts. After a pending operation is
     * sent, the lists are not reloaded here.
     */
    fun elegirVacante() {
        if (!active() || state.cargando || !coordinator.seleccionar()) return
        lastAction = ::elegirVacante
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            if (state.tieneOperacionPendiente) sendPending() else loadLists(token)
        }
    }

    /**
     * Rejects calls while something is pending, and checks again after reading the journal. The
     * prepared vacancy is then checkpointed asynchronously so the selection reaches the journal.
     */
    fun seleccionarVacante(vacanteId: String) {
        if (!active() || state.cargando || state.tieneOperacionPendiente) return
        lastAction = { seleccionarVacante(vacanteId) }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            readJournal()
            if (state.tieneOperacionPendiente) {
                sendPending()
                return@execute
            }
            val preparada = recursos.repository.preparar(vacanteId)
            if (!active()) return@execute
            coordinator.preparada(token, vacanteId, preparada)
            checkpointAsync()
        }
    }

    /**
     * Debounce: each accepted edit publishes at once and reschedules the checkpoint 400 ms out.
     * Edits at 0, 150 and 300 ms therefore give one checkpoint at about 700 ms.
     */
    fun checkpointDias(value: String) {
        if (!active() || !coordinator.checkpointDias(value)) return
        publish()
        main.removeCallbacks(checkpointTask)
        main.postDelayed(checkpointTask, 400)
    }

    /**
     * If comenzarLanzamiento returns null, the coordinator's current state is published and
     * nothing is sent.
     */
    fun lanzar() {
        if (!active() || state.cargando || !journalRead) return
        if (coordinator.comenzarLanzamiento() == null) {
            publish()
            return
        }
        submit()
    }

    /**
     * Only changes local coordinator state. confirmarPausa is what sends the pause.
     */
    fun solicitarPausa(procesoId: String) {
        if (!active()) return
        coordinator.solicitarPausa(procesoId)
        publish()
    }

    fun cancelarPausa() {
        if (!active()) return
        coordinator.cancelarPausa()
        publish()
    }

    fun confirmarPausa() {
        if (!active() || !journalRead || coordinator.comenzarPausa() == null) return
        submit()
    }

    /**
     * Resumes intake through comenzarCaptacion with aceptando set, then sends it like any other
     * pending operation.
     */
    fun reanudar(procesoId: String) {
        if (
            !active() ||
            !journalRead ||
            coordinator.comenzarCaptacion(procesoId, aceptando = true) == null
        ) return
        submit()
    }

    /**
     * Opens the extension prompt locally; ampliar is what sends it.
     */
    fun solicitarAmpliacion(procesoId: String) {
        if (!active()) return
        coordinator.solicitarAmpliacion(procesoId)
        publish()
    }

    fun cancelarAmpliacion() {
        if (!active()) return
        coordinator.cancelarAmpliacion()
        publish()
    }

    fun ampliar() {
        if (!active() || !journalRead || coordinator.comenzarAmpliacion() == null) return
        submit()
    }

    /**
     * Cancels the debounced checkpoint because sendPending writes its own checkpoint before
     * sending. No token is passed to execute.
     */
    private fun submit() {
        main.removeCallbacks(checkpointTask)
        publish()
        execute { sendPending() }
    }

    /** Envía la operación pendiente y conserva la recuperación. */
    private fun sendPending(): Boolean {
        // Returns true only when the server confirmed the operation; cargar uses false to skip
        // loading the lists.
        if (readOnly) return false
        // A pending interview selection is sent before any other pending request.
        if (state.entrevistaPendiente != null) return sendInterview()
        val request = coordinator.reenviando() ?: return false
        publish()
        try {
            // Sin el diario leído no se sobrescribe la recuperación ni se envía nada.
            if (!journalRead) error("process_recovery_not_loaded")
            // The request is journaled before it goes to the network. If this write throws,
            // nothing is sent and the catch records the failure.
            checkpoint()
            if (!active()) return false
            val response = recursos.repository.enviar(request)
            if (!active()) return false
            coordinator.recibida(request, response)
            // The server already accepted the operation, so a failed local write only adds a
            // warning and the method still returns true.
            if (runCatching { checkpoint() }.isFailure) {
                coordinator.aviso("El servidor confirmó la operación. Su copia de recuperación se actualizará cuando vuelvas a entrar.")
            }
            publish()
            return true
        } catch (error: Exception) {
            if (active()) {
                coordinator.fallida(error)
                runCatching { checkpoint() }
                // When the failure leaves nothing pending, the next reintentar reloads the lists
                // instead of repeating the old action.
                if (state.solicitudPendiente == null) lastAction = ::cargar
                publish()
            }
            loginIfNeeded(error)
            return false
        }
    }

    /**
     * Queues the selection change through the coordinator and sends it with the shared
     * pending-operation flow.
     */
    fun entrevista(
        procesoId: String,
        aplicacionId: String,
        selected: Boolean,
    ) {
        if (
            !active() ||
            !journalRead ||
            coordinator.comenzarEntrevista(procesoId, aplicacionId, selected) == null
        ) return
        submit()
    }

    private fun sendInterview(): Boolean {
        if (readOnly) return false
        val request = coordinator.reenviarEntrevista() ?: return false
        // Captured before publishing and sending, because the conflict path needs to know whether
        // the profile was on screen when the request left.
        val wasProfile = state.pantalla == PantallaProcesos.PERFIL
        publish()
        try {
            if (!journalRead) error("process_recovery_not_loaded")
            checkpoint()
            if (!active()) return false
            val response = recursos.repository.entrevista(request)
            if (!active()) return false
            coordinator.entrevistaRecibida(request, response)
            // Follow-up data depends on the selection, so it is refreshed only if that view is
            // open.
            if (seguimientoOpened) seguimientoController.actualizar()
            // Recounted only when the shown candidates belong to the same process. For example, 5
            // candidates of whom 2 have seleccionado set store a count of 2 for that procesoId.
            state.candidatos
                ?.takeIf { it.procesoId == request.procesoId }
                ?.let { result ->
                    selectedCounts[request.procesoId] =
                        result.candidatos.count { it.seleccionEntrevista.seleccionado }
                }
            if (runCatching { checkpoint() }.isFailure) {
                coordinator.aviso("La selección quedó guardada en el servidor. Actualizaremos su copia de recuperación al volver a entrar.")
            }
            publish()
            return true
        } catch (error: Exception) {
            if (active()) {
                coordinator.fallida(error)
                runCatching { checkpoint() }
                if (!state.tieneOperacionPendiente) {
                    // Reintentar vuelve al ranking si el proceso sigue listado; si no, recarga.
                    lastAction = if (state.procesos.any { it.procesoId == request.procesoId }) {
                        { ranking(request.procesoId) }
                    } else {
                        ::cargar
                    }
                }
                // On HTTP 409 a new token is started and the candidates are reloaded. The profile
                // is reloaded too, but only if it was showing and the candidate is still listed.
                if ((error as? CapturaHttpException)?.status == 409) {
                    // Ante un conflicto se recargan los candidatos y, si se veía, el perfil.
                    val token = coordinator.comenzar()
                    try {
                        val result = recursos.repository.candidatos(request.procesoId)
                        if (active()) coordinator.mostrarCandidatos(token, request.procesoId, result)
                        if (active() && wasProfile && result.candidatos.any {
                                it.aplicacionId == request.aplicacionId
                            }
                        ) {
                            val profile = recursos.repository.perfil(
                                request.procesoId,
                                request.aplicacionId,
                            )
                            if (active()) coordinator.mostrarPerfil(
                                token,
                                request.procesoId,
                                request.aplicacionId,
                                profile,
                            )
                        }
                        // The message depends on whether the response body, or else the exception
                        // message, contains the reservation marker.
                        if (active()) coordinator.aviso(
                            if (((error as? CapturaHttpException)?.response ?: error.message.orEmpty()).contains("interview_reservation_exists")) {
                                "Este candidato ya reservó una entrevista y no se puede quitar de la selección."
                            } else {
                                "La selección cambió en el servidor. Se actualizó su estado; revísalo antes de seleccionar nuevamente."
                            }
                        )
                    } catch (refresh: Exception) {
                        // A failed refresh is recorded under the refresh token, not under the
                        // original request.
                        if (active()) coordinator.fallida(refresh, token)
                        loginIfNeeded(refresh)
                    }
                }
                publish()
            }
            // Runs even when the controller is inactive, so a 401 can still lead to the login
            // request.
            loginIfNeeded(error)
            return false
        }
    }

    /**
     * Only processes already in the list can be opened. After the candidates load, the follow-up
     * view is opened for the same process when its journal is available.
     */
    fun ranking(procesoId: String) {
        if (!active() || state.cargando || state.tieneOperacionPendiente) return
        if (state.procesos.none { it.procesoId == procesoId }) return
        lastAction = { ranking(procesoId) }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            val result = recursos.repository.candidatos(procesoId)
            if (!active()) return@execute
            coordinator.mostrarCandidatos(token, procesoId, result)
            if (recursos.seguimientoJournal != null) {
                seguimientoOpened = true
                seguimientoController.abrir(procesoId)
            }
        }
    }

    /**
     * Requires the shown candidates to belong to procesoId and to include aplicacionId. The !=
     * false check also rejects a null candidate list.
     */
    fun explorar(procesoId: String, aplicacionId: String) {
        if (!active() || state.cargando || state.tieneOperacionPendiente) return
        if (
            state.candidatos?.procesoId != procesoId ||
            state.candidatos?.candidatos?.none { it.aplicacionId == aplicacionId } != false
        ) return
        lastAction = { explorar(procesoId, aplicacionId) }
        val token = coordinator.comenzar()
        publish()
        execute(token) {
            val result = recursos.repository.perfil(procesoId, aplicacionId)
            if (!active()) return@execute
            coordinator.mostrarPerfil(token, procesoId, aplicacionId, result)
        }
    }

    /** Expande un proceso y actualiza su contador de preseleccionados. */
    fun expandir(procesoId: String) {
        // Expansion is published at once. The count request below is skipped when expansion did
        // not end on procesoId or when there is no agenda journal.
        if (!active()) return
        coordinator.expandir(procesoId)
        publish()
        if (state.expandido == procesoId && recursos.agendaJournal != null) {
            // Submitted directly rather than through execute, so it starts no token and records no
            // failure; only the login check runs on error.
            executor.execute {
                if (!active()) return@execute
                runCatching {
                    recursos.repository.agenda(procesoId)
                }.onSuccess { result ->
                    if (active()) {
                        // Fills the badge count shown by state through preseleccionadosPorProceso.
                        selectedCounts[procesoId] = result.totalPreseleccionados
                        publish()
                    }
                }.onFailure(::loginIfNeeded)
            }
        }
    }

    /**
     * Opens the agenda only for a listed process, and only while nothing is loading or pending.
     */
    fun programar(procesoId: String) {
        if (
            !active() ||
            state.cargando ||
            state.tieneOperacionPendiente ||
            recursos.agendaJournal == null
        ) return
        if (state.procesos.any { it.procesoId == procesoId }) {
            agendaOpened = true
            agendaController.abrir(procesoId)
        }
    }

    /**
     * Each agenda delegate ignores the call unless the agenda is open.
     */
    fun explorarAgenda(application: String) {
        if (agendaOpened) agendaController.explorar(application)
    }

    fun editarAgenda(value: BorradorAgenda) {
        if (agendaOpened) agendaController.editar(value)
    }

    fun mostrarEditorAgenda() {
        if (agendaOpened) agendaController.mostrarEditor()
    }

    fun guardarAgenda() {
        if (agendaOpened) agendaController.guardar()
    }

    fun reintentarAgenda() {
        if (agendaOpened) agendaController.reintentar()
    }

    /**
     * Results cannot open while the structured interview is open or while the process is missing
     * from the list.
     */
    fun resultados(procesoId: String) {
        if (
            !active() ||
            state.cargando ||
            state.tieneOperacionPendiente ||
            estructuradaOpened ||
            state.procesos.none { it.procesoId == procesoId }
        ) return
        // Agenda sólo se abandona si terminó de cargar y no tiene operación pendiente.
        if (agendaOpened) {
            val agenda = agendaController.state
            if (agenda == null || agenda.cargando) return
            // Rechecks the live agenda state so that an agenda still loading or holding a pending
            // operation is never discarded.
            if (agendaController.state?.pendiente != null) return
        }
        if (agendaOpened) {
            agendaOpened = false
            // The agenda is closed before the ranking loads underneath the results.
            agendaController.cerrar()
        }
        ranking(procesoId)
        // The results open over the ranking, which stays below them for the way back.
        resultadosOpened = true
        resultadosController.abrir(procesoId)
    }

    /**
     * The results delegates do nothing while results are closed.
     */
    fun reintentarResultados() {
        if (resultadosOpened) resultadosController.reintentar()
    }

    fun expandirResultado(application: String) {
        if (resultadosOpened) resultadosController.expandir(application)
    }

    /**
     * Results must be open and finished loading. The != false check also rejects null, and the
     * candidate must have a reservation.
     */
    fun entrevistaResultado(application: String) {
        val resultados = resultadosOpened
            .let { if (it) resultadosController.state else null }
        if (
            !active() ||
            estructuradaOpened ||
            recursos.estructuradaJournal == null ||
            resultados?.cargando != false ||
            resultados.resultados?.candidatos?.any {
                it.aplicacionId == application && it.reserva != null
            } != true
        ) return
        estructuradaOpened = true
        estructuradaController.abrir(resultados.procesoId, application)
    }

    fun iniciarEntrevista(application: String) {
        // From the follow-up list (agenda closed), the candidate needs a reservation and stage
        // CITAS_CONFIRMADAS or RESULTADOS. This path returns without trying the agenda path.
        if (seguimientoOpened && !agendaOpened) {
            val siguiente = seguimientoController.state ?: return
            if (
                !active() ||
                estructuradaOpened ||
                recursos.estructuradaJournal == null ||
                siguiente.cargando ||
                siguiente.pendiente != null ||
                siguiente.seguimiento?.candidatos?.any {
                    it.aplicacionId == application &&
                        it.reserva != null &&
                        it.etapa in setOf(
                            EtapaEntrevista.CITAS_CONFIRMADAS,
                            EtapaEntrevista.RESULTADOS,
                        )
                } != true
            ) return
            estructuradaOpened = true
            estructuradaController.abrir(siguiente.procesoId, application)
            return
        }
        // Otherwise the agenda must be open, stable and without pending work, and must list the
        // application among its confirmed entries.
        val agenda = agendaOpened.let { if (it) agendaController.state else null }
        if (
            !active() ||
            estructuradaOpened ||
            recursos.estructuradaJournal == null ||
            agenda?.cargando != false ||
            agenda.pendiente != null ||
            agenda.agenda?.confirmadas()?.none {
                it.candidato.aplicacionId == application
            } != false
        ) return
        estructuradaOpened = true
        estructuradaController.abrir(agenda.procesoId, application)
    }

    /** Abre la entrevista estructurada a partir de identificadores externos validados. */
    internal fun iniciarEntrevistaVideo(
        organization: String,
        process: String,
        application: String,
    ): Boolean {
        // Outside identifiers must match this organization and be 36 characters that
        // UUID.fromString parses, which is the canonical textual UUID form.
        if (
            !active() ||
            readOnly ||
            recursos.organizationId != organization ||
            recursos.estructuradaJournal == null ||
            state.tieneOperacionPendiente ||
            ofertaOpened ||
            process.length != 36 ||
            application.length != 36 ||
            runCatching {
                UUID.fromString(process)
                UUID.fromString(application)
            }.isFailure
        ) return false
        // Returns true after opening, or when the open interview already matches both ids. Any
        // other open interview yields false.
        if (!estructuradaOpened) {
            estructuradaOpened = true
            estructuradaController.abrir(process, application)
            return true
        }
        val entrevista = estructuradaController.state
        return entrevista != null &&
            entrevista.procesoId == process &&
            entrevista.aplicacionId == application
    }

    /**
     * The structured interview delegates ignore calls while it is closed.
     */
    fun editarEntrevista(value: BorradorEntrevista) {
        if (estructuradaOpened) estructuradaController.editar(value)
    }

    fun guardarEntrevista(paso: String?, finalizar: Boolean) {
        if (estructuradaOpened) estructuradaController.guardar(paso, finalizar)
    }

    fun reintentarEntrevista() {
        if (estructuradaOpened) estructuradaController.reintentar()
    }

    fun resolverEntrevista(conservar: Boolean) {
        if (estructuradaOpened) estructuradaController.resolverConflicto(conservar)
    }

    fun verPasoEntrevista(paso: String) {
        if (estructuradaOpened) estructuradaController.verPaso(paso)
    }

    fun reabrirEntrevista() {
        if (estructuradaOpened) estructuradaController.reabrir()
    }

    /** Sólo con la agenda estable del mismo proceso y el candidato preseleccionado. */
    fun puedeCompartirInvitacion(procesoId: String, aplicacionId: String): Boolean {
        // Sharing requires an open, stable agenda for the same process that is not being edited
        // and lists the candidate as preselected.
        if (!active() || !agendaOpened) return false
        val agenda = agendaController.state ?: return false
        return !agenda.cargando &&
            agenda.pendiente == null &&
            !agenda.editando &&
            agenda.procesoId == procesoId &&
            agenda.agenda?.preseleccionados?.any {
                it.candidato.aplicacionId == aplicacionId
            } == true
    }

    /**
     * Refreshes only while follow-up is the top view, with no agenda, interview or offer above it.
     */
    fun actualizarSeguimiento() {
        if (
            !seguimientoOpened ||
            agendaOpened ||
            estructuradaOpened ||
            ofertaOpened
        ) return
        seguimientoController.actualizar()
    }

    /** Abre la oferta para un candidato cuya entrevista está finalizada. */
    fun ofertaContrato(application: String) {
        // An offer cannot open while the list is loading or an operation is pending.
        if (
            !active() ||
            ofertaOpened ||
            recursos.ofertaJournal == null ||
            state.cargando ||
            state.tieneOperacionPendiente
        ) return
        val seguimiento = seguimientoOpened.let { if (it) seguimientoController.state else null }
        val resultados = resultadosOpened.let { if (it) resultadosController.state else null }
        // Follow-up state is preferred when stable and the candidate's estado is
        // SituacionEntrevista.FINALIZADA. Otherwise the loaded results must list the candidate
        // with estado "FINALIZADA", or the call returns.
        val procesoId = when {
            seguimiento != null &&
                !seguimiento.cargando &&
                seguimiento.pendiente == null &&
                seguimiento.seguimiento?.candidatos?.any {
                    it.aplicacionId == application &&
                        it.estado == SituacionEntrevista.FINALIZADA
                } == true -> seguimiento.procesoId
            resultados == null ||
                resultados.cargando ||
                resultados.resultados?.candidatos?.none {
                    it.aplicacionId == application &&
                        it.estado == "FINALIZADA"
                } != false -> return
            else -> resultados.procesoId
        }
        ofertaOpened = true
        ofertaController.abrir(procesoId, application)
    }

    /**
     * The offer delegates do nothing while the offer is closed.
     */
    fun editarOferta(value: BorradorOferta) {
        if (ofertaOpened) ofertaController.editar(value)
    }

    fun guardarOferta() {
        if (ofertaOpened) ofertaController.guardar()
    }

    fun revisarOferta() {
        if (ofertaOpened) ofertaController.revisar()
    }

    fun generarOferta(tipos: List<String>, responsabilidad: Boolean) {
        if (ofertaOpened) {
            ofertaController.generar(tipos, responsabilidad)
        }
    }

    fun reintentarOferta() {
        if (ofertaOpened) ofertaController.reintentar()
    }

    fun resolverOferta(conservar: Boolean) {
        if (ofertaOpened) ofertaController.resolver(conservar)
    }

    /**
     * When the offer is closed, the call is dropped and this code never invokes callback.
     */
    fun descargarOferta(documento: String, callback: (ByteArray?) -> Unit) {
        if (ofertaOpened) ofertaController.descargar(documento, callback)
    }

    /**
     * The follow-up delegates ignore calls while follow-up is closed.
     */
    fun noPresentado(application: String) {
        if (seguimientoOpened) seguimientoController.noPresentado(application)
    }

    fun reagendar(application: String) {
        if (seguimientoOpened) seguimientoController.abrirReagenda(application)
    }

    fun editarReagenda(value: BorradorAgenda) {
        if (seguimientoOpened) seguimientoController.editar(value)
    }

    fun guardarReagenda() {
        if (seguimientoOpened) seguimientoController.guardarReagenda()
    }

    fun confirmarReagendaEnviada(application: String) {
        if (seguimientoOpened) seguimientoController.confirmarEnviado(application)
    }

    fun reintentarSeguimiento() {
        if (seguimientoOpened) seguimientoController.reintentar()
    }

    fun explorarInforme(application: String) {
        if (seguimientoOpened) seguimientoController.reporte(application)
    }

    /** Reenvía la operación pendiente o repite la última acción. */
    fun reintentar() {
        // A pending operation is resent; otherwise lastAction runs, or cargar when none is
        // recorded.
        if (!active() || state.cargando) return
        if (state.tieneOperacionPendiente) submit() else (lastAction ?: ::cargar)()
    }

    /**
     * Closes only the top layer per call, in a fixed order: offer, structured interview, results,
     * agenda, follow-up, then the coordinator's own screen.
     */
    fun volver() {
        if (!active()) return
        if (ofertaOpened) {
            ofertaOpened = false
            ofertaController.cerrar()
            publish()
            return
        }
        if (estructuradaOpened) {
            estructuradaOpened = false
            estructuradaController.cerrar()
            // Results and follow-up under the closed interview are reloaded, since the interview
            // may have changed them.
            if (resultadosOpened) resultadosController.reintentar()
            // Seguimiento vuelve a su lista y se actualiza.
            if (seguimientoOpened) {
                seguimientoController.volver()
                seguimientoController.actualizar()
            }
            publish()
            return
        }
        if (resultadosOpened) {
            resultadosOpened = false
            resultadosController.cerrar()
            publish()
            return
        }
        if (agendaOpened) {
            // A true result from volverPerfil means the agenda handled back internally and stays
            // open.
            if (agendaController.volverPerfil()) return
            agendaOpened = false
            agendaController.cerrar()
            if (seguimientoOpened) seguimientoController.actualizar()
            publish()
            return
        }
        // A true result from seguimientoController.volver() means follow-up stepped back
        // internally and stays open.
        if (seguimientoOpened && seguimientoController.volver()) return
        if (seguimientoOpened) {
            seguimientoOpened = false
            seguimientoController.cerrar()
        }
        // The coordinator's screen change is checkpointed so the journaled recovery matches the
        // new screen.
        coordinator.volver()
        publish()
        checkpointAsync()
    }

    /**
     * The second check inside the lock makes concurrent calls run the body once. The final
     * checkpoint runs before closed is set and under the lock, so no read or other checkpoint can
     * interleave with it.
     */
    fun close() {
        if (closed) return
        main.removeCallbacks(checkpointTask)
        synchronized(journalGuard) {
            if (closed) return
            runCatching { checkpoint() }
            if (estructuradaOpened) {
                estructuradaController.cerrar()
                estructuradaOpened = false
            }
            if (resultadosOpened) {
                resultadosController.cerrar()
                resultadosOpened = false
            }
            if (seguimientoOpened) {
                seguimientoController.cerrar()
                seguimientoOpened = false
            }
            if (ofertaOpened) {
                ofertaController.cerrar()
                ofertaOpened = false
            }
            closed = true
            recursos.cerrar()
        }
        // shutdown still runs queued tasks, but each finds active() false and returns without
        // touching state.
        executor.shutdown()
        checkpointExecutor.shutdown()
    }

}
