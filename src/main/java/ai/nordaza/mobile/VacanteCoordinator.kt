/*
 * Holds the state of the vacancy-creation flow and replaces it whole through copy under a lock, so
 * readers of the volatile state always see a complete snapshot. Each load starts with comenzar,
 * which returns a generation token; the callbacks listas, preparada, recuperada, puestoPendiente
 * and fallida drop results whose token is no longer current. editar keeps a recovery draft in step
 * with the form. comenzarCreacion freezes the form into a SolicitudVacante with a fresh UUID that
 * stays pending until creada confirms it or fallida drops it on a definitive client error. While
 * it is pending, preparation, recovery, editing and going back are refused, so a retry reuses the
 * same request.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.UUID

/**
 * When organizationId is null the organization checks in preparada, creada and recuperada are
 * skipped; otherwise the returned description must belong to this organization or require throws.
 */
internal class VacanteCoordinator(private val organizationId: String? = null) {
    @Volatile
    var state = VacanteState()
        private set

    // Each new operation bumps the generation so results of older ones are ignored.
    private var generation = 0L
    /**
     * Recovery copy of the form, exposed through recuperacion; when its requestId is set it stands
     * for a creation that was sent but not yet confirmed.
     */
    private var draft: VacanteRecuperacion? = null

    /**
     * True only if no comenzar, editar or volver has bumped the generation since the token was
     * issued.
     */
    @Synchronized
    fun vigente(token: Long) = generation == token

    @Synchronized
    fun comenzar(): Long {
        // Incrementing here makes every token handed out earlier stale.
        generation++
        state = state.copy(cargando = true, error = null, errores = emptyList(), aviso = null)
        return generation
    }

    @Synchronized
    fun instalarRecuperacion(value: VacanteRecuperacion?) {
        draft = value
        // Only a draft carrying a requestId reopens the form with a pending request; a plain draft
        // just waits in draft for preparada to merge it.
        if (value?.requestId != null) {
            state = state.copy(
                pantalla = PantallaVacante.FORMULARIO,
                formulario = value.formulario,
                solicitudPendiente = SolicitudVacante(
                    value.requestId,
                    value.puestoId,
                    value.revisionConfirmada,
                    value.formulario,
                    value.versionContrato,
                    value.destino
                ),
                aviso = "Estamos recuperando la confirmación de tu vacante."
            )
        }
    }

    @Synchronized
    fun listas(token: Long, puestos: List<PuestoParaVacante>, vacantes: List<VacanteResumen>) {
        if (!vigente(token)) return
        state = state.copy(cargando = false, puestos = puestos, vacantes = vacantes, error = null)
    }

    @Synchronized
    fun preparada(token: Long, value: PreparacionVacante, revisionEsperada: Long? = null) {
        // While a request is pending, a late preparation must not replace the form that was
        // already sent.
        if (!vigente(token) || state.solicitudPendiente != null) return
        require(
            value.puestoId == value.descripcion.puestoId &&
                value.revisionConfirmada == value.revisionActual &&
                value.descripcion.revision == value.revisionConfirmada &&
                (organizationId == null || value.descripcion.organizacionId == organizationId)
        ) { "vacante_preparation_invalid" }
        // The saved draft is reused only if it is not tied to a request and belongs to the same
        // puesto.
        val saved = draft?.takeIf { it.requestId == null && it.puestoId == value.puestoId }
        val validNodes = value.nodos.map(NodoVacante::id).toSet()
        // Intersecting drops locations that are no longer offered: saved {a, b} with nodes now {b,
        // c} keeps {b}, and missingNodes becomes true.
        val formulario = saved?.formulario?.copy(
            nodoIds = saved.formulario.nodoIds.intersect(validNodes)
        ) ?: FormularioVacante()
        // Counts as changed if the draft was saved against another revision, or if the caller
        // expected a revision different from the one returned.
        val changed = saved?.revisionConfirmada.let { it != null && it != value.revisionConfirmada } ||
            revisionEsperada?.let { it != value.revisionConfirmada } == true
        val missingNodes = saved != null && formulario.nodoIds != saved.formulario.nodoIds
        state = state.copy(
            pantalla = PantallaVacante.FORMULARIO,
            cargando = false,
            preparacion = value,
            formulario = formulario,
            guardada = null,
            error = null,
            errores = emptyList(),
            aviso = when {
                changed || missingNodes ->
                    "El puesto o sus ubicaciones cambiaron. Conservamos los datos de tu vacante; revisa la descripción y vuelve a seleccionar las ubicaciones que ya no estén disponibles."
                saved != null -> "Recuperamos el borrador de esta vacante. Puedes continuar donde lo dejaste."
                // Reached when an older draft exists but was not reused, for example one for
                // another puesto; the warning says it will be overwritten.
                draft != null -> "Al completar este nuevo formulario se reemplazará el borrador de vacante anterior en este dispositivo."
                else -> null
            }
        )
        // Without a reused draft the old one stays in place until the first edit replaces it.
        if (saved != null) {
            draft = VacanteRecuperacion(
                value.puestoId,
                value.revisionConfirmada,
                formulario
            )
        }
    }

    @Synchronized
    fun editar(value: FormularioVacante): Boolean {
        if (state.cargando || state.solicitudPendiente != null ||
            state.pantalla != PantallaVacante.FORMULARIO
        ) return false
        val preparation = state.preparacion ?: return false
        // Takes its own set of node ids so the stored form does not share the caller's collection.
        val detached = value.copy(nodoIds = value.nodoIds.toSet())
        // An identical form is a no-op: it returns false and does not bump the generation.
        if (state.formulario == detached) return false
        // Bumping here makes any load started before the edit stale, so it cannot overwrite the
        // edited form.
        generation++
        draft = VacanteRecuperacion(
            preparation.puestoId,
            preparation.revisionConfirmada,
            detached
        )
        state = state.copy(
            formulario = detached,
            error = null,
            errores = emptyList(),
            aviso = null
        )
        return true
    }

    @Synchronized
    fun comenzarCreacion(destino: DestinoVacanteGuardada? = null): SolicitudVacante? {
        // A pending request is returned unchanged, same requestId, so a retry asks for the same
        // vacancy instead of creating another.
        state.solicitudPendiente?.let {
            state = state.copy(cargando = true, error = null)
            return it
        }
        if (state.cargando || state.pantalla != PantallaVacante.FORMULARIO) return null
        val preparation = state.preparacion ?: return null
        val errors = state.formulario
            .errores(preparation.nodos, preparation.paises)
            .toMutableList()
        // Catches node ids selected earlier that are no longer among the preparation's nodes.
        if (!preparation.nodos.map { it.id }.containsAll(state.formulario.nodoIds)) errors +=
            "Selecciona una ubicación disponible para esta organización."
        if (errors.isNotEmpty()) {
            state = state.copy(errores = errors)
            return null
        }
        val request = SolicitudVacante(
            requestId = UUID.randomUUID().toString(),
            puestoId = preparation.puestoId,
            revisionConfirmada = preparation.revisionConfirmada,
            formulario = state.formulario.copy(nodoIds = state.formulario.nodoIds.toSet()),
            destino = destino
        )
        // Storing the requestId in the draft is what lets instalarRecuperacion restore the pending
        // request later.
        val actualDraft = VacanteRecuperacion(
            request.puestoId,
            request.revisionConfirmada,
            request.formulario,
            request.requestId,
            request.versionContrato,
            request.destino
        )
        draft = actualDraft
        state = state.copy(
            cargando = true,
            solicitudPendiente = request,
            error = null,
            errores = emptyList(),
            aviso = null
        )
        return request
    }

    @Synchronized
    fun creada(request: SolicitudVacante, result: VacanteGuardada) {
        // Matching uses data-class equality with the pending request, not a token; confirmations
        // for anything else are ignored.
        if (state.solicitudPendiente != request) return
        require(
            result.resumen.vacanteId == request.requestId &&
                result.resumen.puestoId == request.puestoId &&
                result.descripcion.puestoId == request.puestoId &&
                result.revisionConfirmada == request.revisionConfirmada &&
                result.descripcion.revision == request.revisionConfirmada &&
                (organizationId == null || result.descripcion.organizacionId == organizationId)
        ) { "vacante_confirmation_invalid" }
        // Once confirmed, the recovery draft is no longer needed.
        draft = null
        val pantalla = if (request.destino == DestinoVacanteGuardada.LISTA_VACANTES) {
            PantallaVacante.LISTA_VACANTES
        } else {
            PantallaVacante.GUARDADA
        }
        val aviso = if (pantalla == PantallaVacante.LISTA_VACANTES) {
            "Tu vacante está guardada y disponible para un próximo proceso."
        } else {
            null
        }
        // The new summary goes first and any older entry with the same id is removed, so a retried
        // confirmation does not list the vacancy twice.
        state = state.copy(
            pantalla = pantalla,
            cargando = false,
            vacantes = listOf(result.resumen) + state.vacantes.filterNot { it.vacanteId == result.resumen.vacanteId },
            guardada = result,
            solicitudPendiente = null,
            error = null,
            errores = emptyList(),
            aviso = aviso
        )
    }

    @Synchronized
    fun recuperada(token: Long, requestedId: String, result: VacanteGuardada) {
        // A pending creation takes priority, so recovering a different saved vacancy is ignored.
        if (!vigente(token) || state.solicitudPendiente != null) return
        require(
            result.resumen.vacanteId == requestedId &&
                result.resumen.puestoId == result.descripcion.puestoId &&
                (organizationId == null || result.descripcion.organizacionId == organizationId)
        ) { "vacante_recovery_invalid" }
        state = state.copy(
            pantalla = PantallaVacante.GUARDADA,
            cargando = false,
            guardada = result,
            error = null,
            errores = emptyList()
        )
    }

    @Synchronized
    fun fallida(error: Throwable, token: Long? = null) {
        // A null token always applies; a stale token makes the failure ignored.
        if (token?.let { !vigente(it) } == true) return
        val code = (error as? CapturaHttpException)?.status
        // Definitive means a 4xx other than 401, 403, 408 or 429: 404 is definitive, 429 or 500 is
        // not, and a non-HTTP error gives a null code, which is outside the range.
        val definitive = code in 400..499 && code !in setOf(401, 403, 408, 429)
        val request = state.solicitudPendiente
        // On a definitive failure the draft loses its requestId, so the next attempt builds a new
        // request.
        if (request != null && definitive) {
            draft = VacanteRecuperacion(
                request.puestoId,
                request.revisionConfirmada,
                request.formulario
            )
        }
        // The pending request survives unless the failure was definitive.
        state = state.copy(
            cargando = false,
            solicitudPendiente = request.takeUnless { definitive },
            error = when {
                // 401 and 403 are checked first and win even while a request is pending.
                code == 401 -> "Inicia sesión para continuar. Conservamos los datos de tu vacante."
                code == 403 -> "No tienes permiso para realizar esta operación en la organización. Conservamos tu borrador."
                // A retryable failure with a pending request may have saved the vacancy, so the
                // message asks for a retry with the same id.
                request != null && !definitive ->
                    "No pudimos comprobar si la vacante quedó guardada. Reintenta para recuperar la confirmación sin crear otra."
                // Reached only without a pending request or after a definitive failure.
                code == 409 || code == 422 ->
                    "El puesto o sus ubicaciones cambiaron. Revisa los datos antes de continuar."
                else ->
                    "No se pudo completar la operación. Tus datos siguen disponibles; vuelve a intentarlo."
            }
        )
    }

    @Synchronized
    fun puestoPendiente(token: Long, puestoId: String) {
        if (!vigente(token)) return
        state = state.copy(
            cargando = false,
            puestos = state.puestos.map {
                // Marks only this puesto as not yet usable for a vacancy.
                if (it.puestoId == puestoId) it.copy(puedeCrearVacante = false) else it
            },
            error = null,
            aviso = "Completa y confirma la descripción del puesto para continuar con esta vacante."
        )
    }

    @Synchronized
    fun aviso(text: String) {
        // Not gated by a token, so it applies whatever operation is running.
        state = state.copy(aviso = text)
    }

    @Synchronized
    fun recuperacion() = draft

    @Synchronized
    fun volver(): Boolean {
        // Leaving while a request is pending is refused so its confirmation is not lost.
        if (state.solicitudPendiente != null) {
            state = state.copy(
                aviso = "Primero recupera la confirmación de esta vacante. También puedes salir y retomarla después."
            )
            return false
        }
        // Invalidates in-flight loads; puestos, vacantes and the draft are kept.
        generation++
        state = state.copy(
            pantalla = PantallaVacante.SELECCION,
            cargando = false,
            preparacion = null,
            formulario = FormularioVacante(),
            guardada = null,
            error = null,
            errores = emptyList(),
            aviso = null
        )
        return true
    }
}
