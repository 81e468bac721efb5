/*
 * Coordinates the screens for recruiting processes by holding one immutable ProcesosState snapshot
 * that every public method replaces under the object's lock, together with a recovery record and a
 * generation counter. Loads use a token: comenzar bumps the generation and returns it, and results
 * passed with that token to listas, preparada, mostrarCandidatos, mostrarPerfil or fallida are
 * dropped once a newer generation has started. Mutations such as launch, pause or resume,
 * extension and interview selection are built once with a random requestId. Each is stored as
 * pending in both state and recovery, resent unchanged on retry, and cleared only by a matching
 * confirmation or a definitive client error. Loaded data and confirmations are checked with
 * require, which throws IllegalArgumentException with a short code when scope or versions
 * disagree.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.UUID

/**
 * A null organizationId turns off every organization check below; otherwise each loaded or
 * confirmed process must carry this id.
 */
internal class ProcesosCoordinator(
    private val organizationId: String? = null
) {
    /**
     * Volatile so that readers outside the lock see the latest snapshot, while writes happen only
     * inside synchronized methods of this class.
     */
    @Volatile
    var state: ProcesosState = ProcesosState()
        private set
    /**
     * Holds what must survive a restart: the vacancy being prepared with its typed day count, and
     * any pending process request or interview request.
     */
    private var recovery: RecuperacionProceso? = null
    /**
     * Every bump makes tokens from earlier loads stale; comenzar, seleccionar and volver raise it.
     */
    private var generation = 0L

    /**
     * Used by callers and by the result handlers to drop answers that belong to an abandoned load.
     */
    @Synchronized
    fun vigente(token: Long): Boolean = generation == token

    @Synchronized
    fun comenzar(): Long {
        // Because of this increment, any load still in flight under the previous token is ignored
        // when its result arrives.
        generation += 1
        state = state.copy(cargando = true, error = null)
        return generation
    }

    @Synchronized
    fun instalarRecuperacion(value: RecuperacionProceso?) {
        // With no pending process request, the restored day count is reset to "7"; with one, the
        // stored text is kept as it was.
        recovery = value?.let {
            if (it.solicitud == null) it.copy(diasHastaCheckpoint = "7") else it
        }
        state = state.copy(
            solicitudPendiente = value?.solicitud,
            entrevistaPendiente = value?.entrevista,
            aviso = if (value?.solicitud == null && value?.entrevista == null) {
                state.aviso
            } else {
                "Estamos recuperando la confirmación pendiente."
            }
        )
    }

    @Synchronized
    fun listas(
        token: Long,
        procesos: List<ProcesoResumen>,
        vacantes: List<VacanteResumen>
    ) {
        // A stale token drops the whole result silently, leaving cargando as the newer load set
        // it.
        if (!vigente(token)) return
        // Any process from another organization throws with "process_scope_invalid" instead of
        // being shown.
        require(procesos.all { organizationId == null || it.organizacionId == organizationId }) {
            "process_scope_invalid"
        }
        // Duplicate process ids are refused: ids [a, b, a] give 2 distinct against a size of 3, so
        // require throws.
        require(procesos.map { it.procesoId }.distinct().size == procesos.size)
        state = state.copy(
            procesos = procesos,
            vacantes = vacantes,
            cargando = false,
            error = null
        )
    }

    @Synchronized
    fun seleccionar(): Boolean {
        // Leaving the list is refused while a request awaits confirmation, so the pending
        // operation stays reachable.
        if (state.tieneOperacionPendiente) return false
        // Raising the generation discards any list or candidate load started before the vacancy
        // picker opened.
        generation += 1
        state = state.copy(
            pantalla = PantallaProcesos.VACANTES,
            seleccionada = null,
            candidatos = null,
            confirmarPausa = null,
            error = null,
            aviso = null,
            perfilCandidato = null,
            confirmarAmpliacion = null
        )
        return true
    }

    @Synchronized
    fun preparada(
        token: Long,
        vacanteId: String,
        value: VacanteGuardada
    ) {
        // Ignored when the token is stale or an operation is pending, so a late preparation cannot
        // replace the screen a recovery depends on.
        if (!vigente(token) || state.tieneOperacionPendiente) return
        // The vacancy, job and confirmed revision must all line up, and the description must
        // belong to this organization when one is set.
        require(
            value.resumen.vacanteId == vacanteId &&
                value.descripcion.puestoId == value.resumen.puestoId &&
                value.descripcion.revision == value.revisionConfirmada &&
                (
                    organizationId == null ||
                        value.descripcion.organizacionId == organizationId
                    )
        ) { "process_preparation_scope_invalid" }
        // A fresh recovery record replaces any earlier one, so only this vacancy and its default
        // of 7 days are remembered.
        recovery = RecuperacionProceso(
            vacanteId = vacanteId,
            diasHastaCheckpoint = "7"
        )
        state = state.copy(
            pantalla = PantallaProcesos.REVISION,
            cargando = false,
            seleccionada = value,
            diasHastaCheckpoint = "7",
            error = null,
            aviso = null
        )
    }

    /**
     * Keeps the typed day count as text, in the state and in the recovery, while the review is open
     * and nothing is pending. False when nothing changed.
     */
    @Synchronized
    fun checkpointDias(text: String): Boolean {
        if (state.pantalla != PantallaProcesos.REVISION || state.tieneOperacionPendiente ||
            state.diasHastaCheckpoint == text
        ) return false
        // With no recovery record nothing is stored, and only the state keeps the text.
        recovery = recovery?.copy(diasHastaCheckpoint = text)
        state = state.copy(diasHastaCheckpoint = text, error = null)
        return true
    }

    @Synchronized
    fun comenzarLanzamiento(): SolicitudProceso? {
        // A pending interview selection blocks launches until it is confirmed or cleared.
        if (state.entrevistaPendiente != null) return null
        // An already reserved request is returned as it is, with the same requestId, before the
        // screen and cargando checks, so a recovered launch can be resent from any screen.
        state.solicitudPendiente?.let { pendiente ->
            state = state.copy(cargando = true, error = null)
            return pendiente
        }
        if (state.cargando || state.pantalla != PantallaProcesos.REVISION) return null
        val vacante = state.seleccionada ?: return null
        // The launch sends the day count typed on the review; text that is not a number is refused.
        val dias = state.diasHastaCheckpoint.trim().toIntOrNull() ?: run {
            state = state.copy(error = "Indica en cuántos días quieres revisar las aplicaciones.")
            return null
        }
        return reservar(
            SolicitudProceso.Lanzar(
                requestId = UUID.randomUUID().toString(),
                vacanteId = vacante.resumen.vacanteId,
                diasHastaCheckpoint = dias
            )
        )
    }

    @Synchronized
    fun solicitarPausa(id: String) {
        // Opens the pause confirmation only for a known process that still accepts applications.
        if (state.cargando || state.tieneOperacionPendiente) return
        val proceso = state.procesos.find {
            it.procesoId == id && it.aceptandoAplicaciones
        } ?: return
        state = state.copy(confirmarPausa = proceso)
    }

    @Synchronized
    fun cancelarPausa() {
        // Closes the dialog without touching the process or any pending request.
        state = state.copy(confirmarPausa = null)
    }

    @Synchronized
    fun comenzarPausa(): SolicitudProceso? {
        val proceso = state.confirmarPausa ?: return null
        // Pausing is a capture change to false, so it shares the checks and version handling of
        // comenzarCaptacion.
        return comenzarCaptacion(proceso.procesoId, false)
    }

    @Synchronized
    fun comenzarCaptacion(
        id: String,
        aceptando: Boolean
    ): SolicitudProceso? {
        if (state.cargando || state.tieneOperacionPendiente) return null
        val proceso = state.procesos.find { it.procesoId == id } ?: return null
        // Closed or expired processes cannot be paused or resumed.
        if (proceso.estado in setOf(EstadoProceso.CERRADO, EstadoProceso.VENCIDO)) {
            return null
        }
        // No request is built when the process is already in the wanted state.
        if (proceso.aceptandoAplicaciones == aceptando) return null
        // expectedVersion is the version seen now; with version 4, recibida later accepts only a
        // confirmation carrying 5.
        return reservar(
            SolicitudProceso.Captacion(
                requestId = UUID.randomUUID().toString(),
                procesoId = id,
                expectedVersion = proceso.version,
                aceptandoAplicaciones = aceptando
            )
        )
    }

    @Synchronized
    fun solicitarAmpliacion(id: String) {
        if (state.cargando || state.tieneOperacionPendiente) return
        val proceso = state.procesos.find {
            // Only processes that can be extended and are not yet extended open the dialog.
            it.procesoId == id && it.puedeAmpliar && !it.ampliado
        } ?: return
        state = state.copy(confirmarAmpliacion = proceso)
    }

    @Synchronized
    fun cancelarAmpliacion() {
        state = state.copy(confirmarAmpliacion = null)
    }

    @Synchronized
    fun comenzarAmpliacion(): SolicitudProceso? {
        if (state.cargando || state.tieneOperacionPendiente) return null
        val destinado = state.confirmarAmpliacion ?: return null
        // The process is looked up again in the current list, because the list may have been
        // reloaded since the dialog opened, so the version sent is the latest known one.
        val proceso = state.procesos.firstOrNull {
            it.procesoId == destinado.procesoId && it.puedeAmpliar && !it.ampliado
        } ?: return null
        return reservar(
            SolicitudProceso.Ampliar(
                requestId = UUID.randomUUID().toString(),
                procesoId = proceso.procesoId,
                expectedVersion = proceso.version
            )
        )
    }

    /**
     * Not synchronized itself; every caller shown is a synchronized method, so it runs under the
     * same lock.
     */
    private fun reservar(request: SolicitudProceso): SolicitudProceso {
        // Creates an empty recovery record when none exists, so a request can be recovered even
        // without a vacancy in preparation.
        recovery = (recovery ?: RecuperacionProceso()).copy(solicitud = request)
        // Both confirmation dialogs close, and cargando stays true until recibida or fallida runs.
        state = state.copy(
            solicitudPendiente = request,
            confirmarPausa = null,
            confirmarAmpliacion = null,
            cargando = true,
            error = null,
            aviso = null
        )
        return request
    }

    @Synchronized
    fun reenviando(): SolicitudProceso? {
        // Returns the stored request unchanged, so the resend reuses its requestId and the server
        // can recognize a repeat.
        val pendiente = state.solicitudPendiente ?: return null
        state = state.copy(cargando = true, error = null)
        return pendiente
    }

    @Synchronized
    fun recibida(request: SolicitudProceso, value: ProcesoResumen) {
        // A confirmation for any request other than the pending one is ignored, so a late answer
        // cannot clear a newer request.
        if (state.solicitudPendiente != request) return
        // A foreign-organization confirmation throws before any state is changed.
        require(organizationId == null || value.organizacionId == organizationId) {
            "process_scope_invalid"
        }
        // A launch must come back with the requestId as the process id and already accepting
        // applications; a capture change or an extension must raise the version by exactly one.
        when (request) {
            is SolicitudProceso.Lanzar -> require(
                value.procesoId == request.requestId &&
                    value.vacanteId == request.vacanteId &&
                    value.diasHastaCheckpoint == request.diasHastaCheckpoint &&
                    value.aceptandoAplicaciones
            ) {
                "process_confirmation_invalid"
            }
            is SolicitudProceso.Captacion -> require(
                value.procesoId == request.procesoId &&
                    value.version == request.expectedVersion + 1 &&
                    value.aceptandoAplicaciones == request.aceptandoAplicaciones
            ) {
                "process_confirmation_invalid"
            }
            is SolicitudProceso.Ampliar -> require(
                value.procesoId == request.procesoId &&
                    value.version == request.expectedVersion + 1 &&
                    value.ampliado &&
                    !value.puedeAmpliar &&
                    value.aceptandoAplicaciones
            ) {
                "process_confirmation_invalid"
            }
        }
        // A confirmed launch ends the preparation, so nothing is left to recover.
        recovery = if (request is SolicitudProceso.Lanzar) {
            null
        } else {
            // After a pause, resume or extension, the record is kept only while a vacancy
            // preparation is still in it.
            recovery?.copy(solicitud = null)?.takeIf { it.vacanteId != null }
        }
        // The confirmed process goes to the front, replacing its older entry, its vacancy leaves
        // the vacancy list, and it is expanded.
        state = state.copy(
            pantalla = PantallaProcesos.LISTA,
            solicitudPendiente = null,
            cargando = false,
            error = null,
            procesos = listOf(value) +
                state.procesos.filterNot { it.procesoId == value.procesoId },
            vacantes = state.vacantes.filterNot { it.vacanteId == value.vacanteId },
            seleccionada = null,
            candidatos = null,
            perfilCandidato = null,
            aviso = when {
                request is SolicitudProceso.Lanzar ->
                    "El proceso se ha lanzado. Ya puedes compartir el enlace de aplicación."
                request is SolicitudProceso.Ampliar ->
                    "El proceso se amplió por 7 días y vuelve a recibir aplicaciones."
                // Pause and resume confirmations reach this branch and are told apart by the
                // confirmed capture flag.
                value.aceptandoAplicaciones ->
                    "El proceso vuelve a recibir aplicaciones."
                else ->
                    "El proceso está pausado. Los candidatos recibidos se conservan."
            },
            expandido = value.procesoId
        )
    }

    @Synchronized
    fun mostrarCandidatos(
        token: Long,
        procesoId: String,
        result: CandidatosProceso
    ) {
        // A stale token drops the result before the scope check runs.
        if (!vigente(token)) return
        // A candidate list for a different process throws with "process_candidates_scope_invalid".
        require(result.procesoId == procesoId) { "process_candidates_scope_invalid" }
        // The process entry takes the fresh candidate total so the list shows the same count as
        // the candidate screen.
        val procesos = state.procesos.map {
            if (it.procesoId == procesoId) {
                it.copy(totalCandidatos = result.totalCandidatos)
            } else {
                it
            }
        }
        state = state.copy(
            pantalla = PantallaProcesos.CANDIDATOS,
            cargando = false,
            error = null,
            candidatos = result,
            perfilCandidato = null,
            procesos = procesos
        )
    }

    @Synchronized
    fun mostrarPerfil(
        token: Long,
        procesoId: String,
        aplicacionId: String,
        result: DetalleCandidatoProceso
    ) {
        if (!vigente(token)) return
        // The current list counts only when it belongs to the same process; otherwise lista is
        // null and the require below throws.
        val lista = state.candidatos?.takeIf { it.procesoId == procesoId }
        require(
            lista?.candidatos?.any { it.aplicacionId == aplicacionId } == true &&
                result.candidato.aplicacionId == aplicacionId
        ) { "process_candidate_scope_invalid" }
        state = state.copy(
            pantalla = PantallaProcesos.PERFIL,
            cargando = false,
            error = null,
            aviso = null,
            perfilCandidato = result,
            candidatos = lista?.let {
                // When the profile's candidate equals the list entry, the list is kept; otherwise
                // that entry is replaced so list and profile agree.
                if (result.candidato in it.candidatos) {
                    it
                } else {
                    it.copy(
                        candidatos = it.candidatos.map { candidato ->
                            if (candidato.aplicacionId == aplicacionId) {
                                result.candidato
                            } else {
                                candidato
                            }
                        }
                    )
                }
            }
        )
    }

    @Synchronized
    fun comenzarEntrevista(
        procesoId: String,
        aplicacionId: String,
        seleccionado: Boolean
    ): SolicitudEntrevista? {
        if (state.cargando || state.tieneOperacionPendiente) return null
        // Selection is allowed only from the candidate or profile screen of the same process whose
        // candidates are loaded.
        if (
            state.candidatos?.procesoId != procesoId ||
            state.pantalla !in setOf(PantallaProcesos.CANDIDATOS, PantallaProcesos.PERFIL)
        ) {
            return null
        }
        val candidato = state.candidatos
            ?.candidatos
            ?.find { it.aplicacionId == aplicacionId }
            ?: return null
        // No request is built when the candidate already has the wanted selection.
        if (candidato.seleccionEntrevista.seleccionado == seleccionado) return null
        return SolicitudEntrevista(
            requestId = UUID.randomUUID().toString(),
            procesoId = procesoId,
            aplicacionId = aplicacionId,
            expectedVersion = candidato.seleccionEntrevista.version,
            seleccionado = seleccionado
        ).also { request ->
            recovery = (recovery ?: RecuperacionProceso()).copy(entrevista = request)
            // Unlike process requests, this does not go through reservar and records
            // entrevistaPendiente, which comenzarLanzamiento checks.
            state = state.copy(
                entrevistaPendiente = request,
                cargando = true,
                error = null,
                aviso = null
            )
        }
    }

    @Synchronized
    fun reenviarEntrevista(): SolicitudEntrevista? {
        // Resends the same interview request with its original requestId and expected version.
        val pendiente = state.entrevistaPendiente ?: return null
        state = state.copy(cargando = true, error = null)
        return pendiente
    }

    @Synchronized
    fun entrevistaRecibida(
        request: SolicitudEntrevista,
        result: ConfirmacionEntrevista
    ) {
        // An answer for any request other than the pending interview is ignored.
        if (state.entrevistaPendiente != request) return
        // The server must echo the application and the choice, and raise the selection version by
        // exactly one.
        require(
            result.aplicacionId == request.aplicacionId &&
                result.seleccionado == request.seleccionado &&
                result.version == request.expectedVersion + 1
        ) { "interview_confirmation_invalid" }
        val desdeLista = state.candidatos
            ?.takeIf { it.procesoId == request.procesoId }
            ?.candidatos
            ?.find { it.aplicacionId == result.aplicacionId }
            ?.seleccionEntrevista
        val desdePerfil = state.perfilCandidato
            ?.candidato
            ?.takeIf { it.aplicacionId == result.aplicacionId }
            ?.seleccionEntrevista
        // Keep whichever known selection carries the highest server version.
        val confirmado = listOfNotNull(
            SeleccionEntrevista(result.seleccionado, result.version),
            desdeLista,
            desdePerfil
        ).maxBy { it.version }
        // The record survives only while it still holds a vacancy preparation or a pending process
        // request.
        recovery = recovery?.copy(entrevista = null)?.takeIf {
            it.vacanteId != null || it.solicitud != null
        }
        state = state.copy(
            entrevistaPendiente = null,
            cargando = false,
            error = null,
            aviso = if (confirmado.version > result.version) {
                "La operación pendiente se confirmó. Se conserva la selección más reciente del servidor."
            } else if (result.seleccionado) {
                "Selección para entrevista guardada."
            } else {
                "Selección para entrevista retirada."
            },
            candidatos = state.candidatos
                ?.let { lista ->
                    lista.copy(
                        candidatos = lista.candidatos.map { candidato ->
                            if (candidato.aplicacionId == result.aplicacionId) {
                                // Both the list and an open profile get the same chosen selection,
                                // so the two screens show one value.
                                candidato.copy(seleccionEntrevista = confirmado)
                            } else {
                                candidato
                            }
                        }
                    )
                },
            perfilCandidato = state.perfilCandidato?.let { detalle ->
                if (detalle.candidato.aplicacionId == result.aplicacionId) {
                    detalle.copy(
                        candidato = detalle.candidato.copy(
                            seleccionEntrevista = confirmado
                        )
                    )
                } else {
                    detalle
                }
            }
        )
    }

    @Synchronized
    fun expandir(id: String) {
        // Unknown ids are ignored. Expanding the expanded id collapses it: with expandido "p1",
        // expandir("p1") gives null and expandir("p2") gives "p2".
        if (state.procesos.none { it.procesoId == id }) return
        state = state.copy(
            expandido = id.takeUnless { state.expandido == it }
        )
    }

    @Synchronized
    fun fallida(error: Throwable, token: Long? = null) {
        // A null token ties the failure to no load and is always applied; a stale token drops it.
        if (token != null && !vigente(token)) return
        val http = error as? CapturaHttpException
        // Client errors other than auth, timeout and rate limit will not succeed on retry.
        val definitivo = http?.status in 400..499 &&
            http?.status !in setOf(401, 403, 408, 429)
        val pendiente = state.solicitudPendiente
        val entrevista = state.entrevistaPendiente
        // Only a definitive failure clears the pending requests from recovery, keeping the record
        // only for a vacancy preparation.
        if (definitivo) {
            recovery = recovery?.copy(solicitud = null, entrevista = null)?.takeIf {
                it.vacanteId != null
            }
        }
        state = state.copy(
            cargando = false,
            error = when (http?.status) {
                401 -> "Inicia sesión para continuar. Conservamos la operación pendiente."
                403 -> "Tu sesión no permite realizar esta operación en la organización."
                else -> if (entrevista != null && !definitivo) {
                    "La selección para entrevista aún no está confirmada. Reintenta para recuperar el resultado sin duplicar la operación."
                } else if (pendiente != null && !definitivo) {
                    "No pudimos comprobar la confirmación. Reintenta para recuperar el resultado sin duplicar la operación."
                } else when (http?.status) {
                    409 -> "La vacante o el proceso cambió. Actualiza la lista antes de continuar."
                    422, 400 -> "Revisa los datos del proceso antes de volver a intentarlo."
                    else -> "No se pudo completar la operación. Puedes volver a intentarlo."
                }
            },
            solicitudPendiente = if (definitivo) null else pendiente,
            entrevistaPendiente = if (definitivo) null else entrevista
        )
    }

    @Synchronized
    fun aviso(message: String) {
        state = state.copy(aviso = message)
    }

    @Synchronized
    fun recuperacion(): RecuperacionProceso? = recovery

    @Synchronized
    fun volver(): Boolean {
        // Going back is refused while anything is pending, and the notice explains why.
        if (state.tieneOperacionPendiente) {
            state = state.copy(
                aviso = "Recupera primero la confirmación pendiente. También puedes salir y retomarla después."
            )
            return false
        }
        // Raising the generation drops loads started on the screen being left.
        generation += 1
        // From a profile, the view returns to the loaded candidate list rather than the process
        // list.
        if (state.pantalla == PantallaProcesos.PERFIL) {
            state = state.copy(
                pantalla = PantallaProcesos.CANDIDATOS,
                perfilCandidato = null,
                cargando = false,
                error = null,
                aviso = null
            )
            return true
        }
        // Every other screen goes back to the process list, clearing the selection, dialogs,
        // candidates and profile.
        state = state.copy(
            pantalla = PantallaProcesos.LISTA,
            seleccionada = null,
            cargando = false,
            error = null,
            aviso = null,
            confirmarPausa = null,
            confirmarAmpliacion = null,
            candidatos = null,
            perfilCandidato = null
        )
        return true
    }
}
