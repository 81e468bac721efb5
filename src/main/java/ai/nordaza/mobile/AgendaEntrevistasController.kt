/*
 * Drives an interview-scheduling screen for one process. abrir loads any journaled pending request
 * and the server agenda on the executor, editar and mostrarEditor change the draft locally, and
 * guardar validates, journals and submits a SolicitudAgenda, then reloads the agenda. Every
 * background task captures the generation counter and checks current(token) after each blocking
 * call, so results arriving after cerrar, a later abrir or volverPerfil are dropped. The state
 * field is the shared snapshot that tasks replace and then announce through publish. A journaled
 * request stays in pendiente, blocking edits, until the server accepts it or rejects it with 403,
 * 404, 409 or 422.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.UUID
import java.util.concurrent.Executor

class AgendaEntrevistasController(
    private val repository: ProcesosRepository,
    private val journal: AgendaJournal,
    private val executor: Executor,
    private val active: () -> Boolean,
    private val publish: () -> Unit,
    private val login: (Throwable) -> Unit,
    private val readOnly: Boolean = false
) {
    // Bumped to invalidate background work started for an earlier state.
    @Volatile
    private var generation = 0L

    @Volatile
    var state: EstadoAgenda? = null
        private set

    /**
     * True only while the host is active, no newer generation has started and a state still
     * exists.
     */
    private fun current(token: Long) = active() && generation == token && state != null

    fun abrir(process: String) {
        if (!active()) return
        // Incrementing before publishing the loading state makes every earlier worker's token
        // stale.
        val token = ++generation
        state = EstadoAgenda(procesoId = process)
        publish()

        executor.execute {
            if (!current(token)) return@execute
            try {
                // In readOnly mode the journal is never read, so no pending request is restored.
                val saved = if (readOnly) null else journal.leer(process)
                if (!current(token)) return@execute
                val agenda = repository.agenda(process)
                if (!current(token)) return@execute
                // A journaled request's draft wins over the server. Otherwise the plan's draft, or
                // an empty one, is used with the vacancy's timezone, blank when the server gives
                // none.
                val draft = saved?.borrador
                    ?: (agenda.plan?.borrador ?: BorradorAgenda()).copy(zonaHoraria = agenda.zonaHoraria ?: "")
                val message = if (saved == null) null
                else "Hay una confirmación pendiente. Recupérala antes de editar."
                // The editor opens at once when recovering a pending request or when no plan
                // exists yet.
                val editor = saved != null || agenda.plan == null
                state = EstadoAgenda(process, cargando = false, agenda = agenda, borrador = draft,
                    pendiente = saved, aviso = message, editando = editor)
            } catch (error: Exception) {
                fail(error, token)
            }
            // Runs after fail as well, but only while this load is still current.
            if (current(token)) publish()
        }
    }

    fun editar(draft: BorradorAgenda) {
        val prior = state ?: return
        // Edits are refused while loading or while a journaled request awaits confirmation, so the
        // pending request cannot drift from the draft it was built from.
        if (!active() || prior.cargando || prior.pendiente != null) return
        // The timezone is always reset from the agenda, so a caller's value is discarded.
        state = prior.copy(
            borrador = draft.copy(zonaHoraria = prior.agenda?.zonaHoraria ?: ""),
            error = null, aviso = null, editando = true
        )
        publish()
    }

    fun mostrarEditor() {
        val prior = state ?: return
        if (!active() || prior.cargando || prior.pendiente != null) return
        state = prior.copy(editando = true)
        publish()
    }

    fun guardar() {
        if (readOnly) return
        val prior = state ?: return
        if (!active() || prior.cargando || prior.agenda == null) return
        // With a request already pending, validation is skipped and the same request, with the
        // same requestId, is resent. reintentar relies on this to retry without creating a second
        // request.
        if (prior.pendiente == null) {
            val timezone = prior.agenda.zonaHoraria ?: run {
                state = prior.copy(error = "No se pudo determinar la zona horaria de la vacante. Revisa su ubicación antes de programar entrevistas.")
                publish()
                return
            }
            // The address is kept only for PRESENCIAL, and the link only for EN_LINEA with the
            // EXTERNA platform. Any other combination clears both.
            val draft = prior.borrador.copy(
                zonaHoraria = timezone,
                direccion = if (prior.borrador.modalidad == "PRESENCIAL") prior.borrador.direccion.trim() else "",
                enlaceReunion = if (prior.borrador.modalidad == "EN_LINEA" &&
                    prior.borrador.plataformaVideo == "EXTERNA") {
                    normalizarEnlaceAgenda(prior.borrador.enlaceReunion)
                } else ""
            )
            val validation = validarAgenda(draft, prior.agenda.totalPreseleccionados, prior.agenda.plan)
            validation.error?.let {
                state = prior.copy(error = it)
                publish()
                return
            }
            val request = SolicitudAgenda(
                requestId = UUID.randomUUID().toString(),
                procesoId = prior.procesoId,
                expectedVersion = prior.agenda.plan?.version ?: 0L,
                borrador = draft)
            state = prior.copy(borrador = draft, pendiente = request)
        }
        val request = state?.pendiente ?: return
        // guardar reuses the current generation instead of bumping it, so cerrar or a new abrir
        // still cancels it.
        val token = generation
        state = state!!.copy(cargando = true, error = null, aviso = null)
        publish()
        executor.execute {
            if (!current(token)) return@execute
            try {
                // Journaling before sending leaves the request recoverable by abrir if the
                // response is lost.
                journal.guardar(request)
                if (!current(token)) return@execute
                val receipt = repository.programar(request)
                // With expectedVersion 3, only a receipt for the same process at version 4 passes.
                // Anything else is thrown and handled like other failures.
                if (receipt.procesoId != request.procesoId ||
                    receipt.plan?.version != request.expectedVersion + 1) {
                    throw IllegalArgumentException("interview_receipt_invalid")
                }
                if (!current(token)) return@execute
                val updated = repository.agenda(request.procesoId)
                // The reloaded agenda may be newer than the receipt but never older.
                if (updated.procesoId != request.procesoId ||
                    (updated.plan?.version ?: 0L) < receipt.plan.version) {
                    throw IllegalArgumentException("interview_receipt_invalid")
                }
                if (!current(token)) return@execute
                // The journal is cleared only after the server state has been confirmed.
                journal.limpiar(request.procesoId)
                if (!current(token)) return@execute
                state = EstadoAgenda(request.procesoId, cargando = false, agenda = updated,
                    borrador = updated.plan!!.borrador,
                    aviso = "Los horarios quedaron guardados. Ya puedes preparar las invitaciones.",
                    editando = false)
            } catch (error: Exception) {
                if (!current(token)) return@execute
                // These statuses drop the journaled request and reopen the editor. Any other
                // failure keeps pendiente so that reintentar resends the same request.
                if (error is CapturaHttpException && error.status in setOf(403, 404, 409, 422)) {
                    try {
                        journal.limpiar(request.procesoId)
                    } catch (_: Exception) {
                        // If clearing fails, pendiente stays set, so edits remain blocked until a
                        // retry.
                        if (current(token)) {
                            state = state!!.copy(cargando = false,
                                error = "No se pudo actualizar la recuperación local. Reintenta antes de editar.")
                            publish()
                        }
                        return@execute
                    }
                    if (!current(token)) return@execute
                    state = state!!.copy(cargando = false, pendiente = null,
                        error = errorAgenda(error), editando = true)
                    // On a conflict or a fixed timezone, the latest agenda is fetched and the
                    // user's draft is kept, with only its timezone replaced.
                    if (error.status == 409 || error.response.contains("interview_timezone_fixed")) {
                        val latest = runCatching { repository.agenda(request.procesoId) }
                        if (latest.isSuccess) {
                            val agenda = latest.getOrThrow()
                            if (current(token)) {
                                state = state!!.copy(agenda = agenda,
                                    borrador = state!!.borrador.copy(zonaHoraria = agenda.zonaHoraria ?: ""),
                                    aviso = "Actualizamos el estado del servidor y conservamos tus cambios para revisarlos.")
                            }
                        }
                        // A failed refresh goes to login and leaves the state as set above.
                        latest.exceptionOrNull()?.let { if (current(token)) login(it) }
                    }
                } else {
                    fail(error, token)
                }
            }
            if (current(token)) publish()
        }
    }

    fun reintentar() {
        val prior = state ?: return
        // Resends a pending request, otherwise reloads the whole agenda.
        if (prior.pendiente != null) guardar()
        else abrir(prior.procesoId)
    }

    fun explorar(application: String) {
        val prior = state ?: return
        if (!active() || prior.cargando || prior.pendiente != null) return
        // Only applications in the agenda's shortlist can be explored.
        if (prior.agenda?.preseleccionados?.any { it.candidato.aplicacionId == application } != true) return
        val token = generation
        state = prior.copy(cargando = true)
        publish()
        executor.execute {
            try {
                if (!current(token)) return@execute
                val candidate = repository.perfil(prior.procesoId, application)
                if (current(token)) state = state!!.copy(cargando = false, error = null,
                    perfilCandidato = candidate)
            } catch (error: Exception) {
                fail(error, token)
            }
            if (current(token)) publish()
        }
    }

    fun volverPerfil(): Boolean {
        val prior = state ?: return false
        if (prior.perfilCandidato == null) return false
        // Bumping generation discards an in-flight profile load that would otherwise reopen the
        // profile after the user has left it.
        generation++
        state = prior.copy(cargando = false, error = null, perfilCandidato = null)
        publish()
        return true
    }

    fun cerrar() {
        // Together with the null state, this makes every running worker's current check fail.
        ++generation
        state = null
        publish()
    }

    /**
     * Clears cargando, sets the mapped message and hands the error to login. The rest of the state
     * is kept, and for a stale token nothing happens.
     */
    private fun fail(error: Throwable, token: Long) {
        if (!current(token)) return
        state = state!!.copy(cargando = false, error = errorAgenda(error))
        login(error)
    }
}
