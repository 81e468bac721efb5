/*
 * Drives the job-position capture screen. UI calls change a CapturaPuestoCoordinator on the
 * calling thread, and each change is published to `completed` on the main looper and checkpointed
 * to a local recovery journal on its own single-thread executor. Loads, saves, confirmations and
 * questions run one at a time on a serial executor. Assistant, conversation and hero-image
 * requests run on a second executor so they do not hold up saves. Edits schedule a debounced
 * autosave, and flush() is the shared save path that most actions must pass first; close() takes a
 * last checkpoint, then shuts every executor down.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpCapturaTransport
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.SessionSnapshot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The repository does the network work and the optional recovery journal keeps local copies;
 * readOnly turns off checkpoints, autosave, saving and reading the local copy on load.
 */
internal class CapturaPuestoController(
    private val repository: CapturaPuestoRepository,
    private val completed: (CapturaPantalla) -> Unit,
    private val recovery: CapturaPuestoRecovery? = null,
    private val readOnly: Boolean = false,
) {
    /**
     * Builds the HTTP repository and the recovery journal from the session; both call
     * requireNotNull on selectedOrganizationId, so a snapshot with no selected organization throws
     * IllegalArgumentException.
     */
    @Throws(URISyntaxException::class)
    constructor(
        context: Context,
        snapshot: SessionSnapshot,
        puestoId: String,
        readOnly: Boolean = false,
        completed: (CapturaPantalla) -> Unit,
    ) : this(
        repository = repositoryFor(context, snapshot, puestoId),
        completed = completed,
        recovery = recoveryFor(context, snapshot, puestoId),
        readOnly = readOnly,
    )

    private val coordinator = CapturaPuestoCoordinator()
    /**
     * Serial queue for every task sent through execute(), so two flushes never run at the same
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Long assistant, conversation and hero calls run here so the serial queue stays free for
     * saves.
     */
    private val assistantExecutor = Executors.newSingleThreadExecutor()
    private val checkpointExecutor = Executors.newSingleThreadExecutor()
    /**
     * True while an assistant or conversation request is reserved or in flight; each exit path of
     * asistir and conversar clears it.
     */
    private val assistantQueued = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Uptime of the first edit not yet saved, or 0 when nothing is pending; it caps how long
     * autosave can keep being pushed back.
     */
    @Volatile private var firstDirtyAt = 0L
    @Volatile private var lastEditAt = 0L
    @Volatile private var closed = false
    /**
     * Runs on the main handler and only queues an automatic flush, so the save itself never runs
     * on the main thread.
     */
    private val autosave = Runnable { execute { flush(automatic = true) } }
    /**
     * Both fields are read and written only inside the synchronized checkpointNow; until the first
     * write succeeds, even an unchanged state is written.
     */
    private var checkpointInitialized = false
    private var lastCheckpoint: RecuperacionCaptura? = null
    val state: CapturaPantalla get() = coordinator.state

    private fun publish() {
        if (closed) return
        // The posted lambda reads state when it runs, so the UI gets the latest state, not the one
        // from when publish was called.
        if (Looper.myLooper() == main.looper) completed(state) else main.post { if (!closed) completed(state) }
        // El ejecutor dedicado conserva el orden de los checkpoints.
        try { checkpointExecutor.execute { checkpointNow() } } catch (error: RejectedExecutionException) {
            // Tras el cierre el ejecutor ya no acepta tareas.
            if (!closed) throw error
        }
    }

    /**
     * Synchronized because it runs on the checkpoint executor and is also called directly from
     * flush and close on other threads. No copy is written while loading or without data, so a
     * half-loaded state never replaces a good journal entry.
     */
    @Synchronized private fun checkpointNow() {
        if (closed || readOnly) return
        val journal = recovery ?: return
        if (state.data == null || state.cargando) return
        // A null recovery state means there is nothing worth keeping, so the journal is cleared
        // instead of written.
        val localState = coordinator.recuperacion(repository.contextoBase())
        // Evita reescribir una copia idéntica a la última guardada.
        if (checkpointInitialized && localState == lastCheckpoint) return
        // On failure lastCheckpoint is left as it was, so the next publish tries the write again.
        runCatching { if (localState == null) journal.limpiar() else journal.guardar(localState) }
            .onSuccess { lastCheckpoint = localState; checkpointInitialized = true }
            .onFailure {
                // Posts the state directly instead of calling publish(), which would queue yet
                // another checkpoint attempt.
                coordinator.aviso("No se pudo conservar una copia en este dispositivo. Mantén la pantalla abierta hasta que el servidor confirme el guardado.")
                main.post { if (!closed) completed(state) }
            }
    }

    fun cargar(descartarLocal: Boolean = false) {
        // The local copy is read on the caller's thread before the remote load; descartarLocal
        // clears the journal instead of reading it.
        val local = if (!descartarLocal && !readOnly) recovery?.recuperar() else null
        if (descartarLocal && !readOnly) recovery?.limpiar()
        coordinator.cargando()
        publish()
        execute {
            val remote = try {
                repository.cargar()
            } catch (error: Exception) {
                // Sin autorización (401/403) no se restaura la copia local.
                if (local != null && (error as? CapturaHttpException)?.status !in listOf(401, 403)) {
                    repository.restaurarContextoBase(local.contextoBase)
                    coordinator.recuperar(local, null)
                }
                throw error
            }
            if (local == null) {
                coordinator.cargada(remote)
            } else {
                repository.restaurarContextoBase(local.contextoBase)
                coordinator.recuperar(local, remote)
                publish()
                if (!state.conflicto) flush()
            }
            refrescarPreviewHero()
        }
    }

    /**
     * Autosave is scheduled only when the coordinator actually changed the data.
     */
    fun relato(value: String) {
        val before = state.data
        coordinator.relato(value)
        publish()
        if (state.data != before) schedule()
    }

    fun importarPdfResultado(relato: String) {
        // Accepts 1 to 8,000 characters: 8,001 characters or only whitespace gives a warning and
        // no edit. This overload moves to NECESIDAD and waits for autosave.
        if (relato.length > 8_000 || relato.isBlank()) {
            aviso("Revisa el texto del documento antes de incorporarlo: debe contener entre 1 y 8.000 caracteres.")
            return
        }
        editar { current ->
            current.copy(
                relato = relato,
                flujo = current.flujo.copy(paso = "NECESIDAD", relatoImportado = true),
            )
        }
    }

    /**
     * Same limits as the other overload, but this one saves right away after merging the proposal.
     */
    fun importarPdfResultado(propuesta: PropuestaPdf) {
        if (propuesta.relato.length > 8_000 || propuesta.relato.isBlank()) {
            aviso("Revisa el texto del documento antes de incorporarlo: debe contener entre 1 y 8.000 caracteres.")
            return
        }
        editar { CapturaConversacion.incorporarPdf(it, propuesta) }
        guardar()
    }

    fun dictado(value: String) {
        // Une el texto existente y el dictado en líneas separadas, omitiendo los vacíos.
        fun append(existing: String): String =
            listOf(existing.trim(), value.trim())
                .filter(String::isNotBlank)
                .joinToString("\n")

        val current = state.data ?: return
        // Dictation is routed by the current conversation step; any step not listed ignores it.
        when (CapturaConversacion.paso(current)) {
            "ACLARACION", "ACLARACION_HORARIO" -> editar {
                it.copy(flujo = it.flujo.copy(respuestaActual = append(it.flujo.respuestaActual)))
            }
            "RESUMEN_NECESIDAD" -> editar {
                // Adding to the summary clears necesidadConfirmada, so the edited summary must be
                // confirmed again.
                it.copy(
                    flujo = it.flujo.copy(
                        resumenNecesidad = append(it.flujo.resumenNecesidad),
                        necesidadConfirmada = false,
                    ),
                )
            }
            "HORARIO_RELATO" -> editar { CapturaConversacion.nuevaNarracionHorario(it, value.trim()) }
            "NECESIDAD" -> relato(append(state.relato))
            "OBJETIVO" -> editar("OBJETIVO") { it.copy(objetivo = append(it.objetivo)) }
            else -> Unit
        }
    }

    /**
     * campo is passed through to the coordinator; autosave is scheduled only if the data changed.
     */
    fun editar(campo: String? = null, change: (CapturaPuesto) -> CapturaPuesto) {
        val before = state.data
        coordinator.editar(campo, change)
        publish()
        if (state.data != before) schedule()
    }

    /**
     * Always schedules autosave, even when applying changed nothing.
     */
    fun aplicarPropuestas() {
        coordinator.aplicarPropuestas()
        publish()
        schedule()
    }

    fun adoptarContextoActual() {
        coordinator.adoptarContextoActual()
        publish()
        schedule()
    }

    fun aviso(value: String) { coordinator.aviso(value); publish() }

    /**
     * Example: first edit at t=0 gives delay 8000. An edit at t=25000 gives forcedIn 5000, so the
     * timer fires at 30000. An edit at t=31000 gives delay 0. Removing the old callback keeps only
     * one timer pending.
     */
    private fun schedule() {
        if (readOnly) return
        lastEditAt = SystemClock.uptimeMillis()
        if (firstDirtyAt == 0L) firstDirtyAt = lastEditAt
        val forcedIn = (AUTOSAVE_MAX_WAIT_MS - (lastEditAt - firstDirtyAt)).coerceAtLeast(0L)
        val delay = minOf(AUTOSAVE_DELAY_MS, forcedIn)
        main.removeCallbacks(autosave)
        main.postDelayed(autosave, delay)
    }

    /**
     * Returns true only when the save finished with data present, nothing pending and no conflict.
     * Network exceptions from guardar reach the caller.
     */
    private fun flush(automatic: Boolean = false): Boolean {
        if (readOnly) return false
        // A pending hero confirmation is resent before any data save; if it fails, the error goes
        // to the hero state and the data is not saved.
        coordinator.confirmacionHeroPendiente()?.let { requestId ->
            coordinator.reenviandoHero()
            publish()
            checkpointNow()
            if (closed) return false
            try {
                coordinator.heroConfirmada(
                    requestId,
                    repository.confirmarHero(requestId),
                )
                publish()
                checkpointNow()
            }
            catch (error: Exception) { coordinator.heroFallida(error); publish(); return false }
        }
        while (!closed && state.cambiosPendientes && !state.conflicto) {
            val now = SystemClock.uptimeMillis()
            // Example: the timer fires, the last edit was 3 s ago and the first unsaved edit 10 s
            // ago, so it returns; the timer set by that later edit runs the save.
            if (automatic && now - lastEditAt < AUTOSAVE_DELAY_MS &&
                now - firstDirtyAt < AUTOSAVE_MAX_WAIT_MS
            ) return false
            // A null request means the coordinator has nothing it can send now.
            val request = coordinator.iniciarGuardado(repository.contextoBase()) ?: return false
            publish()
            // Escribe la copia local antes de la petición de red.
            checkpointNow()
            if (closed) return false
            coordinator.guardada(request, repository.guardar(request.data, request.requestId, request.contextoBase))
            publish()
            // Edits made during the request restart the 30 s cap from now.
            firstDirtyAt = if (state.cambiosPendientes) SystemClock.uptimeMillis() else 0L
            // An automatic save does one round and then reschedules on the main thread, so new
            // edits get their own delay; a manual flush keeps looping.
            if (automatic && state.cambiosPendientes) { main.post { schedule() }; return false }
        }
        return !closed && !state.cambiosPendientes && !state.conflicto && state.data != null
    }

    /**
     * Cancels the timer and saves now; onSaved is posted only after a full save.
     */
    fun guardar(onSaved: (() -> Unit)? = null) {
        main.removeCallbacks(autosave)
        execute { if (flush() && onSaved != null) main.post { if (!closed) onSaved() } }
    }

    fun prepararSalida(onExit: (Boolean) -> Unit) {
        if (readOnly) {
            onExit(false)
            return
        }
        // Cancela el autoguardado pendiente; el guardado se intenta ahora.
        main.removeCallbacks(autosave)
        execute {
            // A flush is tried only with no conflict and no error; its exception is caught here so
            // the local fallback still runs.
            val savedOnServer = !state.conflicto && state.error == null && try {
                flush()
            } catch (error: Exception) {
                coordinator.fallida(error)
                publish()
                false
            }
            // onExit(true) means the changes were kept only on this device.
            val secured = savedOnServer || conservarLocalVerificado()
            if (secured) {
                main.post { if (!closed) onExit(!savedOnServer) }
            } else {
                // No publish here: the publish at the end of execute() delivers this warning.
                coordinator.aviso("Todavía no se pudieron guardar los cambios en el servidor ni conservarlos en este dispositivo. Mantén la pantalla abierta y vuelve a intentarlo.")
            }
        }
    }

    /**
     * Writes the copy and reads it back, and succeeds only if the two are equal; any exception
     * counts as failure. With nothing to keep, it succeeds only if no changes are pending.
     */
    private fun conservarLocalVerificado(): Boolean {
        val local = coordinator.recuperacion(repository.contextoBase())
            ?: return !state.cambiosPendientes
        val journal = recovery ?: return false
        return runCatching {
            journal.guardar(local)
            journal.recuperar() == local
        }.getOrDefault(false)
    }

    fun asistir() {
        // Only one assistant or conversation request at a time; later calls return without doing
        // anything.
        if (!assistantQueued.compareAndSet(false, true)) return
        execute {
            var pending: SolicitudAsistente? = null
            try {
                if (flush()) pending = coordinator.comenzarAsistente()
            } catch (error: Exception) {
                assistantQueued.set(false)
                throw error
            }
            val request = pending
            if (request == null || closed) {
                assistantQueued.set(false)
                return@execute
            }
            publish()
            // The finally clears the flag and publishes whether the call worked or failed.
            assistantExecutor.execute {
                try {
                    coordinator.recibirAsistente(
                        request,
                        repository.asistir(request.revision, request.relato),
                    )
                } catch (error: Exception) {
                    coordinator.asistenteFallido(error)
                } finally {
                    assistantQueued.set(false)
                    publish()
                }
            }
        }
    }

    fun conversar(etapa: EtapaConversacionCaptura, texto: String) {
        // Blocked while a hero confirmation is pending or being sent.
        if (state.hero.pendiente || state.hero.confirmando) return
        // La revisión ortográfica exige haber revisado antes la imagen principal.
        if (
            etapa == EtapaConversacionCaptura.REVISAR_ORTOGRAFIA &&
            state.data?.flujo?.heroImageRevisada == false
        ) {
            // Spelling review first sends the user to HERO_IMAGE when the image is not reviewed;
            // with no data the comparison is not false, so nothing is redirected.
            editar { it.copy(flujo = it.flujo.copy(paso = "HERO_IMAGE")) }
            guardar()
            return
        }
        if (closed || !assistantQueued.compareAndSet(false, true)) return
        // The format update goes straight to the coordinator with no autosave, because the flush
        // below saves it.
        coordinator.editar(null, CapturaConversacion::actualizarFormato)
        main.removeCallbacks(autosave)
        coordinator.reservarConversacion()
        publish()
        execute {
            var pending: SolicitudConversacion? = null
            try {
                if (flush()) pending = coordinator.comenzarConversacion(etapa, texto)
            } catch (error: Exception) {
                assistantQueued.set(false)
                coordinator.asistenteFallido(error)
                throw error
            }
            val request = pending
            // A failed save or a missing request is shown as an assistant failure so the reserved
            // conversation is released.
            if (request == null || closed) {
                assistantQueued.set(false)
                coordinator.asistenteFallido(IllegalStateException("No se pudo guardar antes de continuar"))
                return@execute
            }
            assistantExecutor.execute {
                try {
                    try {
                        coordinator.recibirConversacion(
                            request,
                            repository.conversar(request.revision, request.etapa, request.texto),
                        )
                    } catch (error: Exception) {
                        coordinator.asistenteFallido(error)
                    }
                } finally {
                    assistantQueued.set(false)
                    publish()
                    // El autoguardado se reprograma desde el hilo principal.
                    main.post { if (!closed && state.cambiosPendientes) schedule() }
                }
            }
        }
    }

    fun confirmar() {
        if (state.hero.pendiente || state.hero.confirmando || state.confirmandoDescripcion) return
        coordinator.editar(null, CapturaConversacion::actualizarFormato)
        // Approves the final review when it is ready, before the checks below read the data.
        state.data?.takeIf(CapturaConversacion::revisionFinalLista)?.let {
            coordinator.editar(null, CapturaConversacion::aprobarRevisionFinal)
        }
        val current = state.data ?: return
        // La descripción se confirma solo después de revisar la imagen principal.
        if (!current.flujo.heroImageRevisada) {
            editar { it.copy(flujo = it.flujo.copy(paso = "HERO_IMAGE")) }
            guardar()
            return
        }
        // Checks run in order: hero reviewed, then answers other than spelling, then spelling, and
        // only then the confirmation.
        val pending = ReglasCapturaPuesto().pendientes(current)
        val spellingPending = pending.any { it.campo == "ORTOGRAFIA" }
        val otherPending = pending.any { it.campo != "ORTOGRAFIA" }
        // Primero se completan las respuestas pendientes distintas de la ortografía.
        if (otherPending) {
            // Moves to the next missing data step.
            editar { it.copy(flujo = it.flujo.copy(paso = CapturaConversacion.siguienteDato(it))) }
            coordinator.aviso("Completa estas respuestas antes de confirmar la descripción.")
            publish()
            return
        }
        // Con la ortografía pendiente, o con una revisión del servidor sin aprobación final,
        // se vuelve a la revisión ortográfica.
        val spellingApproved = CapturaConversacion.revisionFinalLista(current) &&
            current.flujo.ortografiaRevisada
        if (spellingPending || (state.revisionPendienteServidor && !spellingApproved)) {
            editar { it.copy(flujo = it.flujo.copy(paso = "ORTOGRAFIA")) }
            conversar(EtapaConversacionCaptura.REVISAR_ORTOGRAFIA, "")
            return
        }
        // Evita iniciar dos confirmaciones a la vez.
        if (!coordinator.iniciarConfirmacionDescripcion()) return
        publish()
        execute {
            try {
                if (flush()) {
                    // After saving, the server may report a pending revision; the flow returns to
                    // spelling instead of confirming.
                    if (state.revisionPendienteServidor) {
                        coordinator.editar(null) { it.copy(flujo = it.flujo.copy(paso = "ORTOGRAFIA")) }
                        coordinator.aviso("Los textos de tu organización cambiaron. " +
                            "Revisémoslos antes de confirmar el puesto.")
                        return@execute
                    }
                    // Throws IllegalArgumentException if the coordinator has no vigencia;
                    // execute() records it as a failure.
                    val vigencia = requireNotNull(coordinator.vigencia())
                    val snapshot = state.data?.contexto
                    coordinator.confirmada(
                        repository.confirmar(vigencia.revision, UUID.randomUUID().toString()),
                        vigencia,
                        snapshot,
                    )
                }
            } finally { coordinator.terminarConfirmacionDescripcion() }
        }
    }

    /**
     * Questions are requested only after a full save, using the saved revision.
     */
    fun preguntas() = execute {
        if (!flush()) return@execute
        val vigencia = requireNotNull(coordinator.vigencia())
        coordinator.preguntas(repository.preguntas(vigencia.revision), vigencia)
    }

    private fun refrescarPreviewHero() {
        // Failures to fetch the preview are ignored; state is published either way.
        if (state.data?.heroImage == null) return
        assistantExecutor.execute {
            runCatching { repository.imagenHero() }.onSuccess {
                if (!closed) coordinator.refrescarPreviewHero(it)
            }
            publish()
        }
    }

    fun cargarImagenesHero(anchorId: String? = null, reset: Boolean = false) {
        // Si el historial ya tiene la siguiente tanda, se muestra sin pedirla al servidor.
        if (!closed && reset && anchorId == null && coordinator.siguienteHeroEnHistorial()) {
            publish()
            return
        }
        if (closed || !coordinator.iniciarCargaHero(anchorId, reset)) return
        coordinator.editar(null, CapturaConversacion::actualizarFormato)
        publish()
        main.removeCallbacks(autosave)
        execute {
            // Candidates are requested only after a successful save.
            if (!flushAntesDeHero()) {
                coordinator.heroFallida(IllegalStateException("hero_save_required"))
                return@execute
            }
            val request = coordinator.solicitudCargaHero(anchorId, reset) ?: return@execute
            // History is restored only on a first load: no session, empty history and no anchor.
            // If the coordinator accepts it, no candidates are requested.
            val restoreHistory = state.hero.sessionId == null &&
                state.hero.historial.isEmpty() && anchorId == null
            assistantExecutor.execute {
                try {
                    val restored = if (restoreHistory) repository.historialHero() else null
                    if (!closed && restored != null &&
                        coordinator.recibirHistorialHero(request.vigencia, restored)
                    ) return@execute
                    if (closed) return@execute
                    val response = repository.candidatosHero(request)
                    if (!closed) coordinator.recibirCandidatosHero(
                        request.vigencia,
                        response,
                        anchorId,
                    )
                } catch (error: Exception) {
                    if (!closed) coordinator.heroFallida(error)
                } finally { publish() }
            }
        }
    }

    fun imagenesHeroAnteriores() {
        if (!closed) {
            coordinator.anteriorHero()
            publish()
        }
    }

    fun confirmarImagenHero() {
        // Ignored while a hero confirmation is being sent or candidates are loading.
        if (closed || state.hero.confirmando || state.hero.cargando) return
        coordinator.reenviandoHero()
        publish()
        main.removeCallbacks(autosave)
        execute {
            // Si ya hay una confirmación pendiente, flush() la reenvía.
            coordinator.confirmacionHeroPendiente()?.let {
                flush()
                return@execute
            }
            if (!flushAntesDeHero()) {
                coordinator.heroFallida(IllegalStateException("hero_save_required"))
                return@execute
            }
            if (coordinator.iniciarConfirmacionHero() == null) {
                coordinator.heroFallida(IllegalStateException("hero_selection_required"))
                return@execute
            }
            // flush() sends the confirmation begun by iniciarConfirmacionHero and then saves.
            flush()
        }
    }

    /**
     * Records the failure in the hero state and rethrows, so execute() also records it as a
     * general failure.
     */
    private fun flushAntesDeHero(): Boolean = try {
        flush()
    } catch (error: Exception) {
        coordinator.heroFallida(error)
        throw error
    }

    fun omitirImagenHero() {
        // Marks the hero step as done without an image and saves right away.
        if (!state.hero.pendiente && !state.hero.confirmando) {
            editar(null, CapturaConversacion::imagenHeroLista)
            guardar()
        }
    }

    /**
     * closed is checked both before the task is queued and when it runs, since close() may happen
     * in between.
     */
    private fun execute(action: () -> Unit) {
        if (closed) return
        executor.execute {
            if (closed) return@execute
            try {
                action()
            } catch (error: Exception) {
                coordinator.fallida(error)
                // An organization context conflict triggers a reload that updates only the current
                // context; reload errors are ignored.
                if ((error as? CapturaHttpException)?.response?.contains("organization_context_conflict") == true) {
                    runCatching { repository.cargar() }.onSuccess {
                        coordinator.actualizarContextoActual(it.contextoActual)
                    }
                }
            }
            // Publishes after every task, including failed ones.
            publish()
        }
    }

    /**
     * Synchronized with checkpointNow. The last checkpoint is taken before closed is set, since
     * checkpointNow returns early once closed. Queued execute() tasks then see closed and return.
     */
    @Synchronized fun close() {
        if (closed) return
        // Guarda una última copia local antes de detener los ejecutores.
        checkpointNow()
        closed = true
        main.removeCallbacks(autosave)
        executor.shutdown()
        assistantExecutor.shutdown()
        checkpointExecutor.shutdown()
    }

    companion object {
        /**
         * Debounce delay: autosave waits this long after the last edit.
         */
        const val AUTOSAVE_DELAY_MS = 8_000L
        /**
         * Upper bound from the first unsaved edit, so constant typing still saves.
         */
        const val AUTOSAVE_MAX_WAIT_MS = 30_000L
        private fun repositoryFor(context: Context, snapshot: SessionSnapshot, puestoId: String): CapturaPuestoRepository {
            val applicationContext = context.applicationContext
            val store = SecureSessionStore(applicationContext)
            // Epoch seconds, the clock given to RestoreAccessToken.
            val clock = { System.currentTimeMillis() / 1_000 }
            val tokens = RestoreAccessToken(store, HttpRefreshTokenAdapter(snapshot.session.subject), clock)
            return HttpCapturaPuestoRepository(
                transport = HttpCapturaTransport(tokens::invoke),
                organizationId = requireNotNull(snapshot.selectedOrganizationId).value,
                puestoId = puestoId,
            )
        }

        /**
         * The journal is keyed by organization, position and session subject.
         */
        private fun recoveryFor(
            context: Context,
            snapshot: SessionSnapshot,
            puestoId: String,
        ): CapturaPuestoRecovery = CapturaPuestoRecovery(
            context = context.applicationContext,
            orgId = requireNotNull(snapshot.selectedOrganizationId).value,
            puestoId = puestoId,
            subject = snapshot.session.subject,
        )
    }
}
