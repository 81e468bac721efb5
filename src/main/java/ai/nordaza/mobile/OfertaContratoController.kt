/*
 * Drives an offer and contract editing flow: it loads a process's document from the repository,
 * merges it with a draft saved in a local journal, and sends save, review and generate requests
 * one at a time. Every change to the draft or to a pending request is written to the journal
 * before the in-memory state changes, so an interrupted operation can be resent after a restart.
 * Background work runs on the executor and applies its result only while the generation token it
 * captured still matches. Because of this, closing or reopening discards late responses. State
 * mutations share one lock, and publish is called after changes so observers can re-read state.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.UUID
import java.util.concurrent.Executor

class OfertaContratoController(
    private val repository: ProcesosRepository,
    private val journal: OfertaContratoJournal,
    private val executor: Executor,
    private val active: () -> Boolean,
    private val publish: () -> Unit,
    private val login: (Throwable) -> Unit,
) {
    /**
     * abrir and cerrar increment this value. Async tasks capture it as a token and drop their
     * results once it has moved on.
     */
    @Volatile private var generation = 0L
    /**
     * This is null until abrir runs, and null again after cerrar. Every public action returns
     * early while it is null.
     */
    @Volatile var state: EstadoOfertaContrato? = null
        private set

    /**
     * Resets state to a loading shell and then loads in the background. The journal is read before
     * the remote document, so a saved draft and any pending request survive a reload.
     */
    fun abrir(proceso: String, aplicacion: String) {
        if (!active()) return
        // Bumping the generation makes any task started for an earlier opening fail its
        // current(token) check.
        generation += 1
        val token = generation
        state = EstadoOfertaContrato(procesoId = proceso, aplicacionId = aplicacion)
        publish()
        executor.execute {
            try {
                if (!current(token)) return@execute
                val saved = journal.leer(proceso, aplicacion)
                val remote = repository.ofertaContrato(proceso, aplicacion)
                // A response for another process or application counts as a failure and goes
                // through fail.
                require(remote.procesoId == proceso && remote.aplicacionId == aplicacion)
                synchronized(guard) {
                    if (current(token)) {
                        // A journaled draft is kept but passed through heredarContenidoOferta with
                        // the remote data. Without one, the draft is built from the remote
                        // document.
                        val local = saved?.borrador?.let { draft ->
                            draft.copy(datos = heredarContenidoOferta(draft.datos, remote.datos))
                        } ?: remote.borrador()
                        val pending = saved?.pendiente
                        // For example, a journaled draft whose data differs from the remote data
                        // gives cambios = true, even though nothing has been sent yet.
                        val changed = local.datos != remote.datos || local.aceptacionResponsabilidad != remote.aceptacionResponsabilidad
                        // A saved draft based on another version without a pending request is a conflict
                        val conflict = saved?.takeIf { it.pendiente == null && it.version != remote.version }?.let { remote }
                        // aviso is set only when a journaled recovery existed, to tell the user
                        // the form was restored from this device.
                        state = EstadoOfertaContrato(
                            procesoId = proceso,
                            aplicacionId = aplicacion,
                            cargando = false,
                            documento = remote,
                            borrador = local,
                            pendiente = pending,
                            cambios = changed,
                            conflicto = conflict,
                            aviso = if (saved == null) null
                            else "Recuperamos el formulario protegido en este dispositivo.",
                        )
                    }
                }
            } catch (error: Exception) {
                fail(error, token)
            }
            // Publishing and the review check run after the try block. Both a success and a
            // handled failure therefore notify observers, but only for the current generation.
            if (current(token)) publish()
            // prepararRevision may chain into guardar or revisar when the restored draft is
            // already at the review step.
            if (current(token)) prepararRevision()
        }
    }

    /**
     * Applies a user edit synchronously: it journals the draft with the current version and
     * pending request, then updates state. Edits are refused when the state does not allow
     * editing, or while a review or generate request is pending.
     */
    fun editar(value: BorradorOferta) {
        synchronized(guard) {
            val current = state ?: return
            if (!active() || !current.permiteEditar ||
                current.pendiente?.accion !in setOf(null, AccionOferta.GUARDAR)
            ) return
            try {
                // The edited data goes through heredarContenidoOferta together with the loaded
                // document's data, the same way as on load.
                val datos = heredarContenidoOferta(value.datos, requireNotNull(current.documento).datos)
                val cambiaDatos = datos != current.borrador?.datos
                // This is true only on the transition into the review step, so further edits made
                // while already reviewing do not restart the review chain.
                val entraRevision = value.paso == PasoOferta.REVISION &&
                    current.borrador?.paso != PasoOferta.REVISION
                // Acceptance of responsibility survives only if this edit left the data unchanged
                // and the data equals the stored document's. For example, accepting and then
                // changing a field resets aceptacionResponsabilidad to false.
                val normalized = value.copy(
                    datos = datos,
                    aceptacionResponsabilidad = value.aceptacionResponsabilidad &&
                        !cambiaDatos && datos == current.documento.datos,
                )
                // Journaling comes first. If it throws, state keeps the previous draft and only
                // the error message is set.
                journal.guardar(RecuperacionOferta(
                    current.procesoId, current.aplicacionId, requireNotNull(current.documento).version,
                    normalized, current.pendiente,
                ))
                state = current.copy(
                    borrador = normalized,
                    cambios = current.cambios || cambiaDatos ||
                        normalized.aceptacionResponsabilidad != current.borrador?.aceptacionResponsabilidad,
                    error = null,
                    aviso = "Avance protegido en este dispositivo.",
                )
                if (entraRevision) prepararRevision()
            } catch (_: Exception) {
                state = current.copy(error = "No pudimos proteger el cambio. Vuelve a intentarlo antes de continuar.")
            }
            publish()
        }
    }

    fun guardar() = solicitar(AccionOferta.GUARDAR)
    fun revisar() = solicitar(AccionOferta.REVISAR)

    /**
     * Advances a draft that sits on the review step. It stops on a validation error. Otherwise it
     * saves first if the save is unconfirmed or the document is at version 0, and then asks for a
     * review when the document's review is not current. Each call takes at most one step; the next
     * step runs when enviarPendiente calls this again after the response.
     */
    private fun prepararRevision() {
        val current = state ?: return
        val draft = current.borrador ?: return
        // Any loading, pending request, conflict or error blocks the chain, which is why
        // reintentar clears the error before calling here.
        if (draft.paso != PasoOferta.REVISION || current.cargando ||
            current.pendiente != null || current.conflicto != null ||
            current.error != null
        ) return
        validarDatosOferta(draft.datos)?.let {
            state = current.copy(error = it)
            publish()
            return
        }
        if (!current.guardadoConfirmado || current.documento?.version == 0L) {
            guardar()
            return
        }
        if (!requireNotNull(current.documento).revisionActual()) revisar()
    }

    /**
     * Validates the selection: responsibility must be confirmed, at least one type given, no
     * duplicates, and only OFERTA or CONTRATO allowed. For example, ["OFERTA", "OFERTA"] fails the
     * distinct check.
     */
    fun generar(tipos: List<String>, responsabilidad: Boolean) {
        val current = state ?: return
        val validas = setOf("OFERTA", "CONTRATO")
        if (!responsabilidad || tipos.isEmpty() || tipos.distinct().size != tipos.size ||
            tipos.any { it !in validas }
        ) {
            state = current.copy(error = "Selecciona los documentos y confirma que revisaste su contenido.")
            publish()
            return
        }
        val documento = current.documento
        // Generating needs a confirmed save and a current review of the loaded document.
        if (!current.guardadoConfirmado || documento == null || !documento.revisionActual()) {
            state = current.copy(error = "Espera a que termine la revisión antes de aceptar y generar.")
            publish()
            return
        }
        // When both the stored document and the draft already carry the acceptance, generation is
        // requested directly.
        if (documento.aceptacionResponsabilidad &&
            current.borrador?.aceptacionResponsabilidad == true
        ) {
            solicitar(AccionOferta.GENERAR, tipos)
            return
        }
        // Otherwise the acceptance must be saved first. The accepted draft is journaled and sent
        // as a save that carries the types, and enviarPendiente continues with GENERAR once the
        // server confirms it.
        synchronized(guard) {
            val borrador = requireNotNull(current.borrador)
            val acepted = borrador.copy(aceptacionResponsabilidad = true)
            try {
                journal.guardar(RecuperacionOferta(
                    current.procesoId, current.aplicacionId, documento.version,
                    acepted,
                ))
                state = current.copy(borrador = acepted, cambios = true, error = null)
                solicitar(AccionOferta.GUARDAR, tipos)
            } catch (_: Exception) {
                state = current.copy(error = "No pudimos proteger la aceptación. Reintenta.")
                publish()
            }
        }
    }

    /**
     * This is the single gate for all requests, and at most one pending request exists at a time.
     * Each request gets a fresh requestId and is journaled before sending, so a retry resends the
     * same request. A save is skipped without a message while datosOfertaConImporteParcial returns
     * true for the draft data.
     */
    private fun solicitar(action: AccionOferta, types: List<String> = emptyList()) {
        synchronized(guard) {
            val current = state ?: return
            val document = current.documento ?: return
            val draft = current.borrador ?: return
            if (!active() || current.cargando || current.conflicto != null ||
                current.pendiente != null ||
                (action == AccionOferta.GUARDAR && datosOfertaConImporteParcial(draft.datos))
            ) return
            // Review and generate need a confirmed save first; only a save may go ahead with
            // unsaved changes.
            if (action != AccionOferta.GUARDAR && !current.guardadoConfirmado) {
                state = current.copy(error = "Guarda los cambios antes de continuar.")
                publish()
                return
            }
            if (action != AccionOferta.GUARDAR) {
                validarDatosOferta(draft.datos)?.let {
                    state = current.copy(error = it)
                    publish()
                    return
                }
            }
            if (action == AccionOferta.GENERAR && !document.revisionActual()) {
                state = current.copy(error = "Completa la revisión de redacción antes de generar los documentos.")
                publish()
                return
            }
            if (action == AccionOferta.GENERAR && (draft.secciones.isEmpty() || document.huella.isNullOrBlank() ||
                    !document.aceptacionResponsabilidad || !draft.aceptacionResponsabilidad)
            ) {
                state = current.copy(error = "Prepara y revisa los textos antes de generar el documento.")
                publish()
                return
            }
            // Only a save carries the draft. Review and generate refer to the document through
            // expectedVersion and huella.
            val pending = SolicitudOferta(
                requestId = UUID.randomUUID().toString(),
                procesoId = current.procesoId,
                aplicacionId = current.aplicacionId,
                expectedVersion = document.version,
                accion = action,
                borrador = if (action == AccionOferta.GUARDAR) draft else null,
                tipos = types,
                huella = document.huella,
            )
            // If journaling fails, nothing is sent and pendiente stays unset.
            val saved = try {
                journal.guardar(RecuperacionOferta(
                    current.procesoId, current.aplicacionId, document.version, draft, pending,
                ))
                true
            } catch (_: Exception) {
                false
            }
            if (!saved) {
                state = current.copy(
                    error = "No pudimos proteger la operación. Reintenta antes de continuar.",
                )
                publish()
                return
            }
            // This still runs under the guard, so pendiente is set before enviarPendiente reads
            // state.
            state = current.copy(pendiente = pending)
            enviarPendiente()
        }
    }

    /**
     * Sends the pending request in the background, then re-reads the document. pendiente is
     * cleared only when a response or a 409, 400 or 422 rejection is handled. Other failures leave
     * it in place, so reintentar can resend it.
     */
    private fun enviarPendiente() {
        val current = state ?: return
        val pending = current.pendiente ?: return
        if (!active() || current.cargando) return
        // Takes the current generation without bumping it, so an edit made during the send does
        // not invalidate the send.
        val token = generation
        state = current.copy(cargando = true, error = null)
        publish()
        executor.execute {
            try {
                if (!current(token)) return@execute
                val response = repository.operacionOfertaContrato(pending)
                // The receipt must show exactly one version step. For example, expectedVersion 4
                // requires a response version of 5; anything else fails like any other error.
                require(response.procesoId == pending.procesoId &&
                    response.aplicacionId == pending.aplicacionId &&
                    response.version == pending.expectedVersion + 1) { "offer_receipt_invalid" }
                val remote = repository.ofertaContrato(pending.procesoId, pending.aplicacionId)
                require(remote.procesoId == pending.procesoId &&
                    remote.aplicacionId == pending.aplicacionId &&
                    remote.version >= response.version)
                synchronized(guard) {
                    if (current(token)) {
                        val latest = requireNotNull(state)
                        val draftBase = requireNotNull(latest.borrador)
                            .copy(datos = heredarContenidoOferta(latest.borrador.datos, remote.datos))
                        // The sent draft is merged the same way as the local one, so the staleness
                        // comparison is like for like.
                        val pendingDraft = pending.borrador?.datos?.let {
                            heredarContenidoOferta(it, remote.datos)
                        }
                        // The local draft changed while the save was in flight
                        val staleAutosave = pending.accion == AccionOferta.GUARDAR &&
                            (draftBase.datos != pendingDraft ||
                                draftBase.aceptacionResponsabilidad != pending.borrador?.aceptacionResponsabilidad)
                        // A stale autosave keeps the local edits. Otherwise the draft is rebuilt
                        // from the server document: it moves to DOCUMENTOS after generating and
                        // keeps the user's step in every other case.
                        val nextDraft = if (staleAutosave) draftBase else remote.borrador().copy(
                            paso = if (pending.accion == AccionOferta.GENERAR) PasoOferta.DOCUMENTOS
                            else latest.borrador.paso,
                        )
                        // A save carrying document types continues with generation once confirmed
                        val resumeGenerate = pending.accion == AccionOferta.GUARDAR &&
                            pending.tipos.isNotEmpty() && !staleAutosave &&
                            remote.version == response.version &&
                            remote.aceptacionResponsabilidad &&
                            remote.revisionActual() && remote.huella == pending.huella
                        // The journal keeps the local draft when it is stale or when generation
                        // follows, carrying the pending save in the latter case. Otherwise the
                        // journal is cleared, because the server now holds everything.
                        if (staleAutosave || resumeGenerate) journal.guardar(RecuperacionOferta(
                            current.procesoId,
                            current.aplicacionId,
                            remote.version,
                            nextDraft,
                            if (resumeGenerate) pending else null,
                        )) else journal.limpiar(current.procesoId, current.aplicacionId)
                        state = EstadoOfertaContrato(
                            procesoId = current.procesoId,
                            aplicacionId = current.aplicacionId,
                            cargando = false,
                            documento = remote,
                            borrador = nextDraft,
                            cambios = staleAutosave,
                            conflicto = if (staleAutosave && remote.version > response.version) remote else null,
                            aviso = when (pending.accion) {
                                AccionOferta.GUARDAR -> "Cambios guardados."
                                AccionOferta.REVISAR -> "Redacción revisada. Revisa el resumen antes de aceptar y generar."
                                AccionOferta.GENERAR -> "Documentos preparados. Puedes descargarlos o preparar el mensaje de WhatsApp."
                            },
                        )
                        // This re-enters the same lock from inside it, which JVM monitors allow.
                        // The new state has cargando false and no pending request, so solicitar
                        // can proceed.
                        if (resumeGenerate) solicitar(AccionOferta.GENERAR, pending.tipos)
                    }
                }
            } catch (error: Exception) {
                // Only a CapturaHttpException carries a status. Any other error gives null and
                // falls through to fail.
                val status = (error as? CapturaHttpException)?.status
                // On 409 the latest remote document becomes conflicto. The local draft is
                // journaled against the old version, so resolver can pick one side.
                if (current(token) && status == 409) {
                    try {
                        val remote = repository.ofertaContrato(current.procesoId, current.aplicacionId)
                        synchronized(guard) {
                            if (current(token)) {
                                val latest = requireNotNull(state)
                                journal.guardar(RecuperacionOferta(
                                    current.procesoId, current.aplicacionId,
                                    pending.expectedVersion, requireNotNull(latest.borrador),
                                ))
                                state = latest.copy(
                                    cargando = false,
                                    pendiente = null,
                                    conflicto = remote,
                                    error = "El documento cambió en otra sesión. Conservamos tus cambios para que elijas qué versión continuar.",
                                )
                            }
                        }
                    } catch (readError: Exception) {
                        fail(readError, token)
                    }
                } else if (current(token) && status in setOf(400, 422)) {
                    synchronized(guard) {
                        val latest = state
                        if (latest != null) runCatching {
                            journal.guardar(RecuperacionOferta(
                                current.procesoId,
                                current.aplicacionId,
                                pending.expectedVersion,
                                requireNotNull(latest.borrador),
                            ))
                        }.onSuccess {
                            state = latest.copy(
                                cargando = false,
                                pendiente = null,
                                error = "Revisa los campos pendientes y el contenido " +
                                    "del documento antes de continuar.",
                            )
                        }.onFailure { fail(it, token) }
                    }
                } else fail(error, token)
                // Rejections with 409, 400 or 422, and any error that arrives after the generation
                // moved on, are also passed to login.
                if (status in setOf(409, 400, 422) || !current(token)) login(error)
            }
            if (current(token)) publish()
            if (current(token)) prepararRevision()
        }
    }

    /**
     * Chooses the recovery path: resend the journaled pending request, rerun the review chain, or
     * reload from scratch.
     */
    fun reintentar() {
        val current = state ?: return
        when {
            current.pendiente != null -> enviarPendiente()
            current.documento != null && current.borrador?.paso == PasoOferta.REVISION -> {
                state = current.copy(error = null)
                prepararRevision()
            }
            else -> abrir(current.procesoId, current.aplicacionId)
        }
    }

    /**
     * Settles a conflict. With conservar, the local edits are merged onto the remote data and the
     * acceptance is cleared; otherwise the remote draft is adopted. Either way, the journal is
     * rebased on the remote version.
     */
    fun resolver(conservar: Boolean) {
        synchronized(guard) {
            val current = state ?: return
            val remote = current.conflicto ?: return
            if (!active() || current.cargando) return
            val draft = if (conservar) {
                requireNotNull(current.borrador).copy(
                    datos = heredarContenidoOferta(requireNotNull(current.borrador).datos, remote.datos),
                    aceptacionResponsabilidad = false,
                )
            } else remote.borrador()
            try {
                journal.guardar(RecuperacionOferta(
                    current.procesoId, current.aplicacionId, remote.version, draft,
                ))
                state = current.copy(
                    documento = remote,
                    borrador = draft,
                    pendiente = null,
                    cambios = conservar,
                    conflicto = null,
                    error = null,
                )
            } catch (_: Exception) {
                state = current.copy(error = "No pudimos conservar la versión elegida. Reintenta.")
            }
            publish()
        }
    }

    /**
     * Downloads one listed document. complete receives the bytes, or null on failure, and is
     * called only while the generation is current. The != false check also returns early when
     * documento or its list is null.
     */
    fun descargar(documentoId: String, complete: (ByteArray?) -> Unit) {
        val current = state ?: return
        if (!active() || current.cargando || current.descargando != null ||
            !current.guardadoConfirmado || current.documento?.documentos
                ?.none { it.documentoId == documentoId } != false
        ) return
        val token = generation
        state = current.copy(error = null, descargando = documentoId)
        publish()
        executor.execute {
            try {
                if (!current(token)) return@execute
                val bytes = repository.pdfOfertaContrato(
                    current.procesoId, current.aplicacionId, documentoId,
                )
                // The response must start with the PDF signature
                require(bytes.size >= 5 && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII) == "%PDF-")
                if (current(token)) {
                    // Only descargando is cleared here, reading the latest state, so edits made
                    // during the download are kept.
                    synchronized(guard) { state = state!!.copy(descargando = null) }
                    complete(bytes)
                }
            } catch (error: Exception) {
                if (current(token)) {
                    synchronized(guard) {
                        state = state!!.copy(
                            error = "No pudimos descargar el documento. Reintenta.",
                            descargando = null,
                        )
                    }
                    complete(null)
                }
                login(error)
            }
            if (current(token)) publish()
        }
    }

    /**
     * Bumps the generation so in-flight tasks discard their results, then clears state.
     */
    fun cerrar() {
        generation += 1
        state = null
        publish()
    }

    /**
     * A task's result applies only while the controller is active, no reopen or close has happened
     * since the token was taken, and state exists.
     */
    private fun current(token: Long) = active() && generation == token && state != null

    /**
     * Maps an HTTP status to a user message and ends loading. The draft and any pending request
     * stay untouched, and login is notified. It does nothing for a stale token.
     */
    private fun fail(error: Throwable, token: Long) = synchronized(guard) {
        if (current(token)) {
            val current = state!!
            val message = when ((error as? CapturaHttpException)?.status) {
                401 -> "Tu sesión venció. Inicia sesión para continuar."
                403, 404 -> "No tienes acceso a este documento o la entrevista aún no está finalizada."
                else -> "No pudimos confirmar la operación. El formulario está protegido; recupera la misma solicitud antes de continuar."
            }
            state = current.copy(cargando = false, error = message)
            login(error)
        }
    }

    /**
     * This monitor is shared by the edit, request, conflict and completion paths.
     */
    private val guard = Any()
}
