/*
 * Holds the screen state for one job-position capture draft and moves it through loading, local
 * edits, saving, recovery, assistant conversations, hero-image search and confirmation, and
 * description confirmation. Each public method is @Synchronized and replaces the `state` snapshot
 * with a modified copy. Callers do the network work themselves: they get a request object from an
 * iniciar/comenzar/solicitud method, then report back through the matching result or failure
 * method. A local generation counter is bumped on each accepted change and stamped on requests
 * with the draft revision, so a response that arrives after the draft moved on is discarded or
 * reconciled. Pending save, hero-confirmation and hero-load requests are kept so that a retry
 * resends the same random request id.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.HeroImageSeleccion
import ai.nordaza.domain.MonedaPais
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.ResultadoConversacionCaptura
import ai.nordaza.domain.TipoResultadoConversacionCaptura
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import org.json.JSONObject

internal class CapturaPuestoCoordinator {
    /**
     * Readers on other threads see the latest snapshot without locking, because the setter is
     * private and every write happens inside a synchronized method.
     */
    @Volatile
    var state = CapturaPantalla()
        private set
    /**
     * Counts accepted local changes. It is stamped on save, conversation and assistant requests
     * and on VigenciaCaptura. A mismatch on the way back means the draft changed after the request
     * was built.
     */
    private var generacion = 0L
    /**
     * The save request in flight or awaiting retry. iniciarGuardado hands it out again unchanged,
     * so a retry sends the same snapshot, id and generation. It is cleared by guardada, by a 4xx
     * in fallida, or by cargada.
     */
    private var reintento: GuardadoCaptura? = null
    /**
     * Pending hero confirmation. While it is set, relato and editar ignore input, hero navigation
     * and loading are refused, and recuperacion keeps a recovery snapshot.
     */
    private var reintentoHero: ConfirmacionHeroImagen? = null
    /**
     * The last hero-load request. solicitudCargaHero reuses it while the vigencia, anchor and
     * reset flag still match, so a retried load keeps its id.
     */
    private var reintentoCargaHero: SolicitudHeroImagen? = null

    @Synchronized
    fun cargando() { state = state.copy(cargando = true, error = null) }

    @Synchronized
    fun cargada(value: CapturaGuardada) {
        generacion++
        reintento = null
        reintentoHero = null
        reintentoCargaHero = null
        // The server-side spelling review counts only on capture version 5 or later. For example,
        // version 4 with ORTOGRAFIA pending gives false, and version 5 with ORTOGRAFIA pending
        // gives true.
        val borradorApto = value.data.versionCaptura >= 5 && value.pendientesServidor.contains("ORTOGRAFIA")
        val reanudado = CapturaConversacion.reanudarBorrador(value.data, value.revisionConfirmada, borradorApto)
        // A fresh CapturaPantalla is built instead of a copy. Fields not listed here, such as
        // conflicto, cambiosPendientes, propuestas and the hero exploration, are not carried over;
        // they take the constructor defaults.
        state = CapturaPantalla(data = reanudado, cargando = false, asistenteDisponible = value.asistenteDisponible, revisionConfirmada = value.revisionConfirmada,
            relato = value.data.relato, contextoActual = value.contextoActual, revisionPendienteServidor = borradorApto,
            hero = HeroImagenPantalla(previewActual = value.data.heroImage))
    }

    @Synchronized
    fun relato(value: String) {
        if (reintentoHero != null || state.hero.confirmando) return
        if (value.length > 8000) {
            state = state.copy(aviso = "La nota supera 8.000 caracteres. Organiza primero lo que ya contaste y continúa con una nota más breve.")
            return
        }
        if (value == state.relato) return
        // Goes through editar with no field name, so the note gets the same transition, generation
        // and pending-change handling as any edit without marking a field as manually edited.
        editar(null) { it.copy(relato = value) }
        // Pending assistant proposals were built from the old note, so they are dropped. relato is
        // also written here because editar leaves state untouched when there is no draft or the
        // change is a no-op.
        state = state.copy(propuestas = null, relato = value)
    }

    @Synchronized
    fun editar(campo: String?, change: (CapturaPuesto) -> CapturaPuesto) {
        if (reintentoHero != null || state.hero.confirmando) return
        val actual = state.data ?: return
        // The change is applied to the draft as CapturaConversacion.conContextoVigente returns it
        // with state.contextoActual, not to the raw stored draft.
        val contextoVigente = CapturaConversacion.conContextoVigente(actual, state.contextoActual)
        // When the flow sits on a salary step, that step is replaced by whatever
        // CapturaConversacion.paso computes before the change runs.
        val preparada = if (contextoVigente.flujo.paso in setOf("SALARIO_MINIMO", "SALARIO_MAXIMO")) {
            contextoVigente.copy(flujo = contextoVigente.flujo.copy(paso = CapturaConversacion.paso(contextoVigente)))
        } else contextoVigente
        val selecciones = sincronizarSeleccion(actual, change(preparada))
        // Changing the objective after a need summary exists needs special handling. During a
        // ready final review that stays on RESUMEN_FINAL, only objetivoPropuesto follows the new
        // objective. Otherwise need confirmation and the accepted or discarded proposals are
        // reset. Pending proposals and the function selection survive only from capture version 5;
        // on version 4 both become empty.
        val cambiada = if (
            campo == "OBJETIVO" &&
            selecciones.objetivo != actual.objetivo &&
            selecciones.flujo.resumenNecesidad.isNotBlank()
        ) {
            val relectura = CapturaConversacion.revisionFinalLista(actual) &&
                actual.flujo.paso == "RESUMEN_FINAL" && selecciones.flujo.paso == "RESUMEN_FINAL"
            if (relectura) {
                selecciones.copy(flujo = selecciones.flujo.copy(objetivoPropuesto = selecciones.objetivo))
            } else {
                val propuestas = if (selecciones.versionCaptura >= 5) selecciones.flujo.propuestasPendientes else emptyList()
                val seleccion = if (selecciones.versionCaptura >= 5) selecciones.flujo.funcionesSeleccionadas else emptyList()
                selecciones.copy(flujo = selecciones.flujo.copy(
                    necesidadConfirmada = false,
                    propuestasPendientes = propuestas,
                    propuestasAceptadas = emptySet(),
                    propuestasDescartadas = emptySet(),
                    funcionesSeleccionadas = seleccion,
                ))
            }
        } else selecciones
        // Compared with the stored draft rather than the prepared copy. When the edit leaves the
        // draft equal to what was stored, nothing changes: no generation bump, no pending flag,
        // proposals kept.
        if (cambiada == actual) return
        val recalculada = CapturaConversacion.actualizarFormato(cambiada)
        // A changed schedule narrative is passed to nuevaNarracionHorario; an unchanged one skips
        // it.
        val conHorario = if (recalculada.flujo.horarioRelato != actual.flujo.horarioRelato) {
            CapturaConversacion.nuevaNarracionHorario(recalculada, recalculada.flujo.horarioRelato)
        } else recalculada
        val paisesAntes = MonedaPais.paisesEfectivos(preparada.contexto)
        val paisesDespués = MonedaPais.paisesEfectivos(conHorario.contexto)
        // Runs only when the effective countries changed. The current currency is kept if it is
        // still offered, otherwise the only option is used, otherwise the currency is null.
        // Example: options [A] with current B gives A; options [A, B] with current C gives null.
        val conMoneda = if (paisesAntes != paisesDespués) {
            val monedas = MonedaPais.opciones(conHorario.contexto)
            conHorario.copy(salario = conHorario.salario.copy(
                moneda = conHorario.salario.moneda?.takeIf { it in monedas } ?: monedas.singleOrNull(),
            ))
        } else conHorario
        val reglas = ReglasCapturaPuesto()
        val organizacionAntes = textosOrganizacion(actual.contexto)
        val organizacionDespués = textosOrganizacion(conMoneda.contexto)
        val cambiaOrganizacion = organizacionAntes != organizacionDespués
        // True when the draft was already at a ready final review on RESUMEN_FINAL before this
        // edit.
        val finalAntes = CapturaConversacion.revisionFinalLista(actual) && actual.flujo.paso == "RESUMEN_FINAL"
        val finalDespués = conMoneda.flujo.paso == "RESUMEN_FINAL"
        // && binds tighter than ||. The edit counts as made during final review when it stays on
        // RESUMEN_FINAL and either the organization texts are unchanged, or they are included in
        // the review and spelling has not yet been approved.
        val finalEditadaEn = finalAntes && finalDespués &&
            (!cambiaOrganizacion || actual.flujo.incluirOrganizacionEnRevision && !actual.flujo.ortografiaRevisada)
        val extraAntes = reglas.huellaOrtografia(actual)
        val extraDespués = reglas.huellaOrtografia(conMoneda)
        val pasoVigente = conMoneda.flujo.paso == "ORTOGRAFIA_REVISION"
        // Invalidates only when this edit changed the spelling fingerprint and the new one differs
        // from the stored one. Example: stored H1, before the edit H2, after the edit H1; the edit
        // returns to the reviewed texts, so nothing is invalidated.
        val textosCambiados = extraDespués != extraAntes && conMoneda.flujo.huellaOrtografia != extraDespués
        // Organization texts changed while they are outside the spelling review.
        val encabezadoCambiado = cambiaOrganizacion && !conMoneda.flujo.incluirOrganizacionEnRevision
        // Un cambio en los textos revisados invalida la revisión ortográfica anterior.
        val conInvalidacion = if (textosCambiados || encabezadoCambiado) {
            // A draft already showing corrections goes back to ORTOGRAFIA; other steps stay where
            // they are. During a final-review edit the new fingerprint is stored at once;
            // otherwise the fingerprint is emptied.
            conMoneda.copy(flujo = conMoneda.flujo.copy(
                paso = if (pasoVigente) "ORTOGRAFIA" else conMoneda.flujo.paso,
                correccionesOrtograficas = emptyList(),
                ortografiaRevisada = false,
                huellaOrtografia = if (finalEditadaEn) reglas.huellaOrtografia(conMoneda) else "",
                edicionEnRevisionFinal = finalEditadaEn,
            ))
        } else conMoneda
        val final = CapturaConversacion.registrarTransicion(actual, conInvalidacion)
        // Bumped only after all checks pass, so pending save, conversation and hero responses
        // built before this edit become stale.
        generacion += 1
        // A change to any of these fields clears the hero exploration built from the previous
        // content; other edits keep it.
        val contextoCambiado = actual.nombre != final.nombre || actual.objetivo != final.objetivo ||
            actual.funciones != final.funciones || actual.formacion != final.formacion || actual.contexto != final.contexto
        // The edited field is added to the manual set and loses its text-source entries; with
        // campo null, listOfNotNull adds nothing. Questions and proposals from the old content are
        // cleared.
        state = state.copy(
            data = final.copy(camposEditadosManualmente = final.camposEditadosManualmente + listOfNotNull(campo),
                fuentesTexto = final.fuentesTexto.filterNot { it.campo == campo }),
            relato = final.relato, cambiosPendientes = true, aviso = null, error = null,
            propuestas = null, preguntas = null,
            hero = if (contextoCambiado) state.hero.sinExploracion() else state.hero,
        )
    }

    /**
     * Keeps pending proposals and the function selection in line with the user's edits. Only
     * functions that existed before and still have a pending FUNCION proposal are touched. Their
     * proposal text takes the user's text, and a changed detail replaces or creates the
     * DETALLE_FUNCION proposal with the user's detail.
     */
    private fun sincronizarSeleccion(actual: CapturaPuesto, cambiada: CapturaPuesto): CapturaPuesto {
        var propuestas = cambiada.flujo.propuestasPendientes
        cambiada.funciones.forEach { función ->
            val anterior = actual.funciones.firstOrNull { it.id == función.id } ?: return@forEach
            val nombrePropuesto = propuestas.any { it.campo == CampoTextoCaptura.FUNCION && it.funcionId == función.id }
            if (!nombrePropuesto) return@forEach
            if (función.texto != anterior.texto) {
                propuestas = propuestas.map {
                    if (it.campo == CampoTextoCaptura.FUNCION && it.funcionId == función.id) it.copy(texto = función.texto) else it
                }
            }
            if (función.detalle != anterior.detalle) {
                val existente = propuestas.firstOrNull {
                    it.campo == CampoTextoCaptura.DETALLE_FUNCION && it.funcionId == función.id
                }
                val base = existente ?: PropuestaTextoCaptura(
                    campo = CampoTextoCaptura.DETALLE_FUNCION,
                    fuente = "Detalle confirmado por el contratante",
                    funcionId = función.id,
                )
                // The old entry is removed and the new one appended. Each function therefore keeps
                // at most one detail proposal, now at the end of the list.
                propuestas = propuestas.filterNot {
                    it.campo == CampoTextoCaptura.DETALLE_FUNCION && it.funcionId == función.id
                } + base.copy(texto = función.detalle)
            }
        }
        // Selected ids that no longer have a FUNCION proposal are dropped from the selection.
        val idsPropuestos = propuestas.filter { it.campo == CampoTextoCaptura.FUNCION }
            .mapNotNull { it.funcionId }.toSet()
        val seleccionadas = cambiada.flujo.funcionesSeleccionadas.filter(idsPropuestos::contains)
        val ordenActual = cambiada.funciones.map { it.id }
        val ordenAnterior = actual.funciones.map { it.id }
        // Si se reordenaron las funciones y todas siguen seleccionadas, la selección adopta el nuevo orden.
        val seleccion = if (ordenAnterior != ordenActual && ordenActual.toSet() == seleccionadas.toSet()) {
            ordenActual
        } else seleccionadas
        return cambiada.copy(flujo = cambiada.flujo.copy(
            propuestasPendientes = propuestas,
            funcionesSeleccionadas = seleccion,
        ))
    }

    @Synchronized
    fun iniciarGuardado(contextoBase: ContextoCaptura? = null): GuardadoCaptura? {
        if (state.cargando || state.guardando || state.conflicto || !state.cambiosPendientes) return null
        val data = state.data ?: return null
        val request = reintento ?: GuardadoCaptura(data, UUID.randomUUID().toString(), generacion, contextoBase)
        state = state.copy(guardando = true, error = null)
        reintento = request
        return request
    }

    @Synchronized
    fun guardada(request: GuardadoCaptura, value: CapturaGuardada) {
        val actual = state.data ?: return
        val editadoDuranteGuardado = generacion != request.generacion
        // Field by field, the server value wins when the user has not touched the field since
        // sending. Example: sent X, local still X, server Y gives Y; local changed to Z gives Z.
        // Country and country list are decided as one pair.
        val contexto = reconciliarContexto(request.data.contexto, actual.contexto, value.data.contexto)
        val reconciliado = if (editadoDuranteGuardado) actual.copy(
            revision = value.data.revision,
            contexto = contexto,
            fuentesTexto = fuentesConContexto(actual, contexto),
        ) else value.data
        state = state.copy(data = reconciliado, guardando = false, cambiosPendientes = editadoDuranteGuardado,
            asistenteDisponible = value.asistenteDisponible, revisionConfirmada = value.revisionConfirmada,
            error = null,
            contextoActual = value.contextoActual, relato = reconciliado.relato,
            revisionPendienteServidor = value.data.versionCaptura >= 5 && value.pendientesServidor.contains("ORTOGRAFIA"))
        reintento = null
    }

    private fun reconciliarContexto(
        enviado: ContextoCaptura,
        actual: ContextoCaptura,
        guardado: ContextoCaptura,
    ) = ContextoCaptura(
        nombreOrganizacion = if (actual.nombreOrganizacion == enviado.nombreOrganizacion) guardado.nombreOrganizacion else actual.nombreOrganizacion,
        actividadPrincipal = if (actual.actividadPrincipal == enviado.actividadPrincipal) guardado.actividadPrincipal else actual.actividadPrincipal,
        descripcionBreve = if (actual.descripcionBreve == enviado.descripcionBreve) guardado.descripcionBreve else actual.descripcionBreve,
        propositoGeneral = if (actual.propositoGeneral == enviado.propositoGeneral) guardado.propositoGeneral else actual.propositoGeneral,
        pais = if (actual.pais == enviado.pais && actual.paises == enviado.paises) guardado.pais else actual.pais,
        paises = if (actual.pais == enviado.pais && actual.paises == enviado.paises) guardado.paises else actual.paises,
    )

    private fun textosOrganizacion(c: ContextoCaptura) = listOf(
        c.nombreOrganizacion, c.actividadPrincipal, c.descripcionBreve, c.propositoGeneral,
    )

    /**
     * Drops the text-source entries of organization fields whose value differs between the local
     * and the reconciled context; entries for other fields are kept.
     */
    private fun fuentesConContexto(actual: CapturaPuesto, contexto: ContextoCaptura) = actual.fuentesTexto.filterNot {
        when (it.campo) {
            "NOMBRE_ORGANIZACION" -> actual.contexto.nombreOrganizacion != contexto.nombreOrganizacion
            "ACTIVIDAD_PRINCIPAL" -> actual.contexto.actividadPrincipal != contexto.actividadPrincipal
            "DESCRIPCION_BREVE" -> actual.contexto.descripcionBreve != contexto.descripcionBreve
            "PROPOSITO_GENERAL" -> actual.contexto.propositoGeneral != contexto.propositoGeneral
            "PAIS" -> actual.contexto.pais != contexto.pais || actual.contexto.paises != contexto.paises
            else -> false
        }
    }

    @Synchronized
    fun fallida(error: Throwable) {
        val status = (error as? CapturaHttpException)?.status
        if (status in 400..499) reintento = null
        // The status is checked first, so the cast cannot fail. Unparseable JSON yields false
        // through runCatching. Either cause sends the flow back to the spelling step.
        val requiereOrtografia = status == 422 && runCatching {
            val problema = JSONObject((error as CapturaHttpException).response)
            problema.optString("cause") == "organization_review_required" ||
                (problema.optString("cause") == "draft_incomplete" && problema.optJSONArray("pendientes")?.let { lista ->
                    (0 until lista.length()).any { lista.optJSONObject(it)?.optString("campo") == "ORTOGRAFIA" }
                } == true)
        }.getOrDefault(false)
        // The spelling demand is turned into a local edit. The generation is bumped, the review is
        // reset, changes stay pending and the error is replaced by a notice.
        if (requiereOrtografia && state.data != null) {
            generacion += 1
            val actual = requireNotNull(state.data)
            state = state.copy(
                data = actual.copy(flujo = actual.flujo.copy(
                    paso = "ORTOGRAFIA",
                    correccionesOrtograficas = emptyList(),
                    ortografiaRevisada = false,
                    huellaOrtografia = "",
                )),
                cargando = false, guardando = false, cambiosPendientes = true, error = null,
                aviso = "Los textos de tu organización cambiaron. Revisémoslos antes de confirmar el puesto.",
                revisionPendienteServidor = true)
            return
        }
        // Both conflict flags are ORed with their previous value. Once set, they stay until
        // adoptarContextoActual, cargada or recuperar replaces them.
        state = state.copy(
            cargando = false,
            guardando = false,
            conflicto = state.conflicto || status == 409,
            conflictoContexto = state.conflictoContexto || (error as? CapturaHttpException)?.response?.contains("organization_context_conflict") == true,
            error = when (status) {
                401, 403 -> "La sesión o el permiso no permiten continuar. Tus cambios siguen en esta pantalla."
                409 -> "La información cambió en otro lugar. Revisa la versión guardada antes de continuar."
                // 400 and 422 share one message; a 422 reaches this branch only when it did not
                // ask for the spelling step.
                400, 422 -> "Revisa los campos pendientes, rangos y horarios. El servidor no aceptó este cambio."
                503 -> "El asistente no está disponible ahora. Puedes completar y guardar la ficha manualmente."
                else -> "No se pudo completar la operación. Conservamos tus cambios aquí; vuelve a intentarlo."
            },
        )
    }

    @Synchronized
    fun actualizarContextoActual(value: ContextoCaptura?) {
        state = state.copy(contextoActual = value)
    }

    @Synchronized
    fun adoptarContextoActual() {
        val actualizado = state.contextoActual ?: return
        if (!state.conflictoContexto) return
        val camposOrganizacion = setOf(
            "NOMBRE_ORGANIZACION", "ACTIVIDAD_PRINCIPAL", "DESCRIPCION_BREVE", "PROPOSITO_GENERAL",
        )
        editar(null) { actual ->
            actual.copy(
                contexto = actualizado,
                camposEditadosManualmente = actual.camposEditadosManualmente + camposOrganizacion,
                fuentesTexto = actual.fuentesTexto.filterNot { it.campo in camposOrganizacion },
            )
        }
        state = state.copy(
            cambiosPendientes = true,
            conflicto = false,
            propuestas = null,
            conflictoContexto = false,
            error = null,
            aviso = "Usaremos el contexto actual de la organización. Conservamos tu descripción y los demás cambios.",
        )
    }

    @Synchronized
    fun recuperacion(contextoBase: ContextoCaptura?): RecuperacionCaptura? {
        val data = state.data ?: return null
        return if (state.cambiosPendientes || reintento != null || reintentoHero != null) RecuperacionCaptura(
            data, generacion, reintento, contextoBase, reintentoHero,
        ) else null
    }

    @Synchronized
    fun recuperar(local: RecuperacionCaptura, remoto: CapturaGuardada?) {
        if (remoto != null && (local.data.organizacionId != remoto.data.organizacionId ||
                local.data.puestoId != remoto.data.puestoId)
        ) throw IllegalArgumentException("capture_recovery_scope_invalid")
        val heroYaConfirmada = local.data.versionCaptura >= 5 &&
            remoto?.pendientesServidor.orEmpty().contains("ORTOGRAFIA")
        // With a hero confirmation pending, the draft is restored exactly; otherwise it passes
        // through reanudarBorrador.
        val reanudado = local.confirmacionHeroPendiente?.let { local.data }
            ?: CapturaConversacion.reanudarBorrador(local.data, null, heroYaConfirmada)
        // The generation moves one past the stored value when resuming changed the draft. Example:
        // stored 7 with a changed draft gives 8.
        generacion = local.generacion + if (reanudado != local.data) 1 else 0
        reintento = local.guardadoPendiente
        reintentoHero = local.confirmacionHeroPendiente
        state = CapturaPantalla(
            data = reanudado,
            cargando = false,
            cambiosPendientes = local.confirmacionHeroPendiente == null,
            conflicto = remoto != null &&
                local.guardadoPendiente == null &&
                local.confirmacionHeroPendiente == null &&
                remoto.data.revision != local.data.revision,
            asistenteDisponible = remoto?.asistenteDisponible == true,
            revisionConfirmada = remoto?.revisionConfirmada,
            aviso = "Recuperamos los cambios pendientes de este dispositivo. Aún no están confirmados por el servidor.",
            relato = local.data.relato,
            contextoActual = remoto?.contextoActual ?: remoto?.data?.contexto,
            revisionPendienteServidor = heroYaConfirmada,
            hero = HeroImagenPantalla(
                pendiente = reintentoHero != null,
                previewActual = local.data.heroImage,
            ),
        )
    }

    @Synchronized
    fun anteriorHero() {
        val hero = state.hero
        if (hero.cargando || hero.confirmando || reintentoHero != null || !hero.puedeAnterior) return
        mostrarVisitaHero(hero.indiceHistorial - 1)
    }

    @Synchronized
    fun siguienteHeroEnHistorial(): Boolean {
        val hero = state.hero
        if (hero.cargando || hero.confirmando || reintentoHero != null || state.conflicto) return false
        val indice = when {
            // Example: three visits at index 2 with limitReached moves to index 0; without the
            // limit, it returns false.
            hero.indiceHistorial < hero.historial.lastIndex -> hero.indiceHistorial + 1
            // Alcanzado el límite de búsquedas, se vuelve a la primera visita del historial.
            hero.limitReached && hero.historial.isNotEmpty() -> 0
            else -> return false
        }
        mostrarVisitaHero(indice)
        return true
    }

    /**
     * Assumes the index is valid; both callers check it first. The visit's batch and choice are
     * shown and any hero error is cleared.
     */
    private fun mostrarVisitaHero(indice: Int) {
        val visita = state.hero.historial[indice]
        state = state.copy(
            hero = state.hero.copy(
                lote = visita.lote,
                elegida = visita.elegida,
                error = null,
                indiceHistorial = indice,
            ),
        )
    }

    @Synchronized
    fun solicitudCargaHero(anchorId: String?, reset: Boolean): SolicitudHeroImagen? {
        val vigencia = vigencia() ?: return null
        val hero = state.hero
        reintentoCargaHero?.takeIf {
            it.vigencia == vigencia && it.anchorCatalogImageId == anchorId && it.reset == reset
        }?.let { return it }
        return SolicitudHeroImagen(
            vigencia,
            UUID.randomUUID().toString(),
            hero.sessionId,
            hero.lote?.batchId.takeIf { anchorId != null },
            anchorId,
            hero.vistos,
            reset,
        ).also { reintentoCargaHero = it }
    }

    @Synchronized
    fun recibirHistorialHero(solicitud: VigenciaCaptura, history: HistorialHeroImagen): Boolean {
        val data = state.data ?: return false
        if (history.lotes.isEmpty()) return false
        if (solicitud != vigencia() || history.lotes.any { lote ->
                lote.revisionBase != data.revision ||
                    lote.organizacionId != data.organizacionId ||
                    lote.puestoId != data.puestoId
            }
        ) {
            state = state.copy(hero = state.hero.copy(
                cargando = false,
                error = "La descripción cambió. Actualiza las imágenes para usar la información más reciente.",
            ))
            return true
        }
        // Duplicate batches keep their first occurrence. Each visit preselects the draft's current
        // hero image when that image is among the batch's candidates.
        val visitas = history.lotes.distinctBy { it.batchId }.map { lote ->
            VisitaHeroImagen(
                lote = lote,
                elegida = data.heroImage?.catalogImageId?.takeIf { id ->
                    lote.candidatos.any { it.catalogImageId == id }
                },
            )
        }
        val ultimo = visitas.last()
        state = state.copy(hero = state.hero.copy(
            lote = ultimo.lote,
            elegida = ultimo.elegida,
            vistos = visitas.flatMap { it.lote.candidatos }.map { it.catalogImageId }.toSet(),
            cargando = false,
            error = null,
            historial = visitas,
            indiceHistorial = visitas.lastIndex,
            sessionId = history.sessionId,
            refreshCount = history.refreshCount,
            maxRefreshes = history.maxRefreshes,
            limitReached = history.limitReached,
        ))
        reintentoCargaHero = null
        return true
    }

    @Synchronized
    fun iniciarCargaHero(anchorId: String? = null, reset: Boolean = false): Boolean {
        if (state.hero.cargando || state.hero.confirmando || reintentoHero != null || state.conflicto) return false
        if (anchorId != null && state.hero.lote?.candidatos?.any { it.catalogImageId == anchorId } != true) return false
        state = state.copy(hero = state.hero.copy(
            cargando = true,
            error = null,
            elegida = if (reset) null else anchorId ?: state.hero.elegida,
        ))
        return true
    }

    @Synchronized
    fun recibirCandidatosHero(solicitud: VigenciaCaptura, lote: HeroImagenLote, anchorId: String?) {
        val data = state.data ?: return
        if (solicitud != vigencia() || lote.revisionBase != data.revision ||
            lote.organizacionId != data.organizacionId || lote.puestoId != data.puestoId
        ) {
            state = state.copy(hero = state.hero.copy(
                cargando = false,
                error = "La descripción cambió. Actualiza las imágenes para usar la información más reciente.",
            ))
            return
        }
        if (anchorId != null && lote.candidatos.none { it.catalogImageId == anchorId }) {
            // The error has no HTTP status, so heroFallida keeps the stored load request for a
            // retry.
            heroFallida(IllegalArgumentException("hero_anchor_missing"))
            return
        }
        val visita = VisitaHeroImagen(lote, anchorId)
        // A visit equal to the last one is not added again, so repeating the same batch does not
        // grow the history.
        val historial = if (state.hero.historial.lastOrNull() == visita) {
            state.hero.historial
        } else state.hero.historial + visita
        state = state.copy(hero = state.hero.copy(
            cargando = false,
            lote = lote,
            elegida = anchorId,
            error = null,
            vistos = (state.hero.vistos + lote.candidatos.map { it.catalogImageId }).toList().takeLast(200).toSet(),
            historial = historial,
            indiceHistorial = historial.lastIndex,
            sessionId = lote.sessionId ?: state.hero.sessionId,
            refreshCount = maxOf(state.hero.refreshCount, lote.refreshCount),
            maxRefreshes = lote.maxRefreshes,
            limitReached = state.hero.limitReached || lote.limitReached,
        ))
        reintentoCargaHero = null
    }

    @Synchronized
    fun refrescarPreviewHero(value: HeroImageSeleccion?) {
        if (value?.catalogImageId != state.data?.heroImage?.catalogImageId) return
        state = state.copy(hero = state.hero.copy(previewActual = value))
    }

    @Synchronized
    fun iniciarConfirmacionHero(): ConfirmacionHeroImagen? {
        reintentoHero?.let { return it }
        val data = state.data ?: return null
        val hero = state.hero
        val lote = hero.lote ?: return null
        val elegida = hero.elegida ?: return null
        if (state.cambiosPendientes || state.guardando || state.conflicto || hero.cargando ||
            lote.candidatos.none { it.catalogImageId == elegida }
        ) return null
        return ConfirmacionHeroImagen(
            data.revision,
            UUID.randomUUID().toString(),
            lote.batchId,
            elegida,
        ).also {
            reintentoHero = it
            state = state.copy(hero = hero.copy(confirmando = true, pendiente = true, error = null))
        }
    }

    /**
     * Lets callers find a confirmation that still needs resending, for example after recovery.
     */
    @Synchronized fun confirmacionHeroPendiente(): ConfirmacionHeroImagen? = reintentoHero

    @Synchronized
    fun reenviandoHero() {
        state = state.copy(hero = state.hero.copy(confirmando = true, error = null))
    }

    @Synchronized
    fun heroConfirmada(request: ConfirmacionHeroImagen, value: CapturaGuardada) {
        val data = state.data ?: return
        if (request != reintentoHero || value.data.organizacionId != data.organizacionId ||
            value.data.puestoId != data.puestoId || value.data.heroImage?.catalogImageId != request.catalogImageId
        ) throw IllegalArgumentException("hero_confirmation_invalid")
        reintentoHero = null
        val previo = state.hero
        cargada(value)
        state = state.copy(hero = previo.copy(
            confirmando = false,
            pendiente = false,
            previewActual = value.data.heroImage,
            error = null,
        ))
    }

    @Synchronized
    fun heroFallida(error: Throwable) {
        val status = (error as? CapturaHttpException)?.status
        val heroError = (error as? CapturaHttpException)?.response?.let {
            runCatching { JSONObject(it).optString("cause") }.getOrNull()
        }
        if (status != null && status !in setOf(408, 429) && heroError != "hero_request_in_progress" &&
            (status in 400..499 || heroError?.startsWith("hero_") == true)
        ) {
            reintentoCargaHero = null
        }
        // A confirmation is dropped only on a 4xx other than 408 or 429, so timeouts and server
        // errors keep it for a retry.
        if (status in 400..499 && status !in setOf(408, 429)) reintentoHero = null
        state = state.copy(hero = state.hero.copy(
            cargando = false,
            confirmando = false,
            pendiente = reintentoHero != null,
            error = when {
                // A pending confirmation takes priority over the other messages because the saved
                // state of the image is still unknown.
                reintentoHero != null ->
                    "No pudimos comprobar el guardado de la imagen. Reintenta para recuperar la confirmación."
                heroError == "hero_request_in_progress" ->
                    "La búsqueda sigue en curso. Pulsa Siguiente para recuperar las imágenes."
                status == 401 || status == 403 ->
                    "Tu sesión no permite cargar estas imágenes. Tu descripción sigue guardada."
                status == 409 ->
                    "La información cambió. Recupera la versión guardada y vuelve a elegir la imagen."
                else ->
                    "No se pudieron cargar las imágenes. Puedes reintentar o continuar sin cambiar la imagen del puesto."
            },
        ))
    }

    @Synchronized fun aviso(texto: String) { state = state.copy(aviso = texto) }

    @Synchronized
    fun reservarConversacion() {
        state = state.copy(asistiendo = true, error = null, aviso = null, conversacion = null)
    }

    @Synchronized
    fun comenzarConversacion(
        etapa: EtapaConversacionCaptura,
        texto: String,
    ): SolicitudConversacion? {
        val data = state.data ?: run {
            state = state.copy(asistiendo = false)
            return null
        }
        if (state.cambiosPendientes || state.conflicto ||
            (
                texto.isBlank() &&
                    etapa !in setOf(EtapaConversacionCaptura.GENERAR_FUNCIONES, EtapaConversacionCaptura.REVISAR_ORTOGRAFIA)
                )
        ) {
            state = state.copy(asistiendo = false)
            return null
        }
        return SolicitudConversacion(data.revision, generacion, etapa, texto)
    }

    @Synchronized
    fun recibirConversacion(
        request: SolicitudConversacion,
        result: ResultadoConversacionCaptura,
    ) {
        val actual = state.data ?: return
        if (request.generacion != generacion || request.revision != actual.revision ||
            result.revisionBase != actual.revision || result.puestoId != actual.puestoId ||
            result.organizacionId != actual.organizacionId
        ) {
            state = state.copy(
                asistiendo = false,
                aviso = "La descripción cambió mientras organizábamos la respuesta. Conservamos tus cambios; puedes continuar de nuevo.",
            )
            return
        }
        val estructurado = when (result.tipoResultado) {
            TipoResultadoConversacionCaptura.ACLARAR -> {
                val horarioVigente = request.etapa == EtapaConversacionCaptura.INTERPRETAR_HORARIO
                val borradorFunciones = request.etapa == EtapaConversacionCaptura.GENERAR_FUNCIONES
                // For GENERAR_FUNCIONES the note is rebuilt from the need summary plus the
                // proposed objective when the summary does not already contain it. Example:
                // summary "S" and objective "O" give "S\nO"; an empty objective is always
                // contained, so only "S" is kept. Over 8,000 characters, the summary alone is
                // used.
                val objetivoRevisado = actual.flujo.resumenNecesidad
                val objetivoAñadido = actual.flujo.objetivoPropuesto
                    .takeIf { it !in objetivoRevisado }
                val borradorObjetivo = listOf(objetivoRevisado, objetivoAñadido.orEmpty())
                    .filter(String::isNotBlank)
                    .joinToString("\n")
                actual.copy(
                    relato = if (borradorFunciones) {
                        borradorObjetivo.takeIf { it.length <= 8000 } ?: objetivoRevisado
                    } else actual.relato,
                    flujo = actual.flujo.copy(
                        paso = if (horarioVigente) "ACLARACION_HORARIO" else "ACLARACION",
                        necesidadConfirmada = if (horarioVigente) actual.flujo.necesidadConfirmada else false,
                        aclaraciones = if (horarioVigente && actual.versionCaptura >= 3) {
                            result.preguntas.take(1)
                        } else {
                            result.preguntas
                        },
                        aclaracionActual = 0,
                        horarioRelato = if (horarioVigente && actual.versionCaptura >= 3) {
                            result.horarioVigente
                        } else actual.flujo.horarioRelato,
                        respuestaActual = "",
                    ),
                )
            }
            TipoResultadoConversacionCaptura.REVISAR_NECESIDAD -> {
                val revisaCampos = actual.versionCaptura >= 9 && result.descripcionSimplificada
                actual.copy(
                    flujo = actual.flujo.copy(
                        paso = "RESUMEN_NECESIDAD",
                        resumenNecesidad = result.resumen,
                        objetivoPropuesto = if (actual.camposEditadosManualmente.contains("OBJETIVO")) {
                            actual.objetivo
                        } else {
                            result.objetivo
                        },
                        necesidadConfirmada = false,
                        aclaraciones = emptyList(),
                        aclaracionActual = 0,
                        propuestasPendientes = if (actual.versionCaptura >= 5) result.propuestas else emptyList(),
                        propuestasAceptadas = emptySet(),
                        propuestasDescartadas = emptySet(),
                        funcionesSeleccionadas = if (actual.versionCaptura >= 5) {
                            // Functions are preselected only when at most five are proposed.
                            // Example: six proposals leave nothing preselected.
                            result.propuestas
                                .filter { it.campo == CampoTextoCaptura.FUNCION }
                                .mapNotNull { it.funcionId }
                                .takeIf { it.size <= 5 }
                                .orEmpty()
                        } else emptyList(),
                        descripcionSimplificadaPropuesta = if (actual.versionCaptura >= 9) result.descripcionSimplificada else null,
                    ),
                    descripcionSimplificada = revisaCampos,
                )
            }
            TipoResultadoConversacionCaptura.REVISAR_FUNCIONES -> {
                // For each proposed function with an id, an existing function keeps its text if
                // manually edited and otherwise takes the proposal. An unknown id becomes a new
                // function.
                val conRespaldo = result.propuestas
                    .filter { it.campo == CampoTextoCaptura.FUNCION && it.funcionId != null }
                    .map { propuesta ->
                        actual.funciones.firstOrNull { it.id == propuesta.funcionId }?.let { original ->
                            if (actual.camposEditadosManualmente.contains("FUNCION:${original.id}")) {
                                original
                            } else original.copy(texto = propuesta.texto)
                        } ?: FuncionCaptura(
                            id = requireNotNull(propuesta.funcionId),
                            texto = propuesta.texto,
                        )
                    }
                // Las funciones que el contratante ajustó a mano se conservan aunque la propuesta no las incluya.
                val conservadas = actual.funciones.filter { original ->
                    conRespaldo.none { it.id == original.id } && (
                        "FUNCION:${original.id}" in actual.camposEditadosManualmente ||
                            "DETALLE_FUNCION:${original.id}" in actual.camposEditadosManualmente
                        )
                }
                val funciones = conRespaldo + conservadas
                // Refuses before any change or generation bump, so the user must first remove a
                // function.
                if (funciones.size > 5) {
                    state = state.copy(
                        asistiendo = false,
                        aviso = "Las propuestas y las funciones que ajustaste suman más de cinco. Abre Ver descripción y retira una función que ya no aplique antes de continuar. Conservamos todos tus datos.",
                    )
                    return
                }
                // Proposed details are applied except where the user edited that function's detail
                // by hand.
                val equivalentes = funciones.map { original ->
                    result.propuestas
                        .firstOrNull {
                            it.campo == CampoTextoCaptura.DETALLE_FUNCION && it.funcionId == original.id
                        }
                        ?.takeUnless { "DETALLE_FUNCION:${original.id}" in actual.camposEditadosManualmente }
                        ?.let { original.copy(detalle = it.texto) } ?: original
                }
                // Sources and manual marks for removed functions are dropped. Example: with only
                // "x" still present, "FUNCION:y" is dropped and "FUNCION:x" and "OBJETIVO" are
                // kept.
                val vigentes = equivalentes.map { it.id }.toSet()
                actual.copy(
                    funciones = equivalentes,
                    fuentesTexto = actual.fuentesTexto.filter { it.campo.conservarCampo(vigentes) },
                    camposEditadosManualmente = actual.camposEditadosManualmente
                        .filter { it.conservarCampo(vigentes) }
                        .toSet(),
                    flujo = actual.flujo.copy(
                        paso = equivalentes.firstOrNull()?.let { "FUNCION:${it.id}" } ?: "NECESIDAD",
                        propuestasPendientes = result.propuestas,
                        propuestasAceptadas = emptySet(),
                        propuestasDescartadas = emptySet(),
                        funcionesSeleccionadas = emptyList(),
                    ),
                )
            }
            TipoResultadoConversacionCaptura.REVISAR_HORARIO -> {
                actual.copy(
                    jornada = result.jornada,
                    flujo = actual.flujo.copy(
                        paso = "HORARIO_REVISION",
                        aclaraciones = emptyList(),
                        aclaracionActual = 0,
                        horarioRelato = if (actual.versionCaptura >= 3) {
                            result.horarioVigente
                        } else actual.flujo.horarioRelato,
                        horarioConfirmado = false,
                        respuestaActual = "",
                        horarioPorDefecto = result.horarioPorDefecto,
                    ),
                    minutosSemanalesContrato = result.minutosSemanalesContrato,
                )
            }
            TipoResultadoConversacionCaptura.REVISAR_ORTOGRAFIA -> {
                // The fingerprint is recomputed with the result's organization settings. If it
                // differs, the texts changed after the review was requested, and the corrections
                // are discarded.
                val borradorEvaluado = actual.copy(flujo = actual.flujo.copy(
                    incluirOrganizacionEnRevision = result.incluirOrganizacionEnRevision,
                    revisionOrganizacionId = result.revisionOrganizacionId,
                ))
                if (result.huellaOrtografia != ReglasCapturaPuesto().huellaOrtografia(borradorEvaluado)) {
                    state = state.copy(
                        asistiendo = false,
                        aviso = "Los textos cambiaron. Vuelve a solicitar la revisión para conservar tus cambios.",
                    )
                    return
                }
                val conRevision = borradorEvaluado.copy(flujo = borradorEvaluado.flujo.copy(
                    paso = "ORTOGRAFIA_REVISION",
                    correccionesOrtograficas = result.correcciones,
                    ortografiaRevisada = false,
                    huellaOrtografia = result.huellaOrtografia,
                ))
                // From capture version 8 the corrections go straight to the final review, with the
                // function selection re-synced against the pre-result draft.
                val estructurado = if (actual.versionCaptura >= 8) {
                    sincronizarSeleccion(actual, CapturaConversacion.presentarRevisionFinal(conRevision))
                } else conRevision
                estructurado
            }
        }
        // Reached only by branches that did not return. Recording the result counts as an edit, so
        // changes become pending and earlier requests become stale.
        generacion += 1
        state = state.copy(
            data = CapturaConversacion.registrarTransicion(
                actual,
                ReglasCapturaPuesto().normalizarDescripcionSimplificada(estructurado),
            ),
            asistiendo = false,
            cambiosPendientes = true,
            preguntas = null,
            aviso = null,
            error = null,
            relato = estructurado.relato,
            conversacion = result,
        )
    }

    /**
     * Keys without a colon always stay; "FUNCION:a" stays only when "a" is among the current
     * function ids.
     */
    private fun String.conservarCampo(vigentes: Set<String>): Boolean =
        !contains(':') || substringAfter(':') in vigentes

    @Synchronized
    fun comenzarAsistente(): SolicitudAsistente? {
        val data = state.data ?: return null
        if (state.cambiosPendientes || state.conflicto || state.relato.isBlank() || state.asistiendo) return null
        state = state.copy(asistiendo = true, propuestas = null, error = null)
        return SolicitudAsistente(data.revision, generacion, state.relato)
    }

    @Synchronized
    fun recibirAsistente(request: SolicitudAsistente, result: PropuestasCaptura) {
        val actual = state.data ?: return
        // Proposals count only if nothing changed since the request, including the note text.
        val vigente = request.generacion == generacion &&
            request.revision == actual.revision &&
            request.relato == state.relato
        state = state.copy(
            asistiendo = false,
            propuestas = result.takeIf { vigente },
            aviso = if (vigente) "Revisa las propuestas antes de incorporarlas a tu ficha." else "La ficha cambió mientras se preparaba la respuesta. Conservamos tus cambios; puedes pedir otra propuesta.",
        )
    }

    @Synchronized
    fun asistenteFallido(error: Throwable) {
        state = state.copy(
            aviso = when {
                (error as? CapturaHttpException)?.status == 409 ->
                    "La descripción cambió mientras se preparaba la propuesta. Conservamos tu relato; pulsa Continuar para pedir una nueva."
                (error as? CapturaHttpException)?.status == 429 ->
                    "El asistente está atendiendo demasiadas solicitudes. Conservamos tu relato; espera un momento y vuelve a pulsar Continuar."
                (error as? CapturaHttpException)?.status in listOf(401, 403) ->
                    "La sesión o el permiso no permiten consultar al asistente. Conservamos tu relato; recupera el acceso a tu organización para continuar."
                error is SocketTimeoutException || (error as? CapturaHttpException)?.status == 504 ->
                    "El asistente tardó demasiado en responder. Conservamos tu relato; vuelve a pulsar Continuar para intentarlo otra vez."
                error is IOException ->
                    "No pudimos conectar con el asistente. Conservamos tu relato; revisa tu conexión y vuelve a intentarlo."
                else ->
                    "El asistente no pudo preparar la propuesta ahora. Conservamos tu relato; puedes volver a intentarlo o continuar completando la ficha."
            },
            propuestas = null,
            asistiendo = false,
        )
    }

    @Synchronized
    fun aplicarPropuestas() {
        val actual = state.data ?: return
        val propuestas = state.propuestas ?: return
        val resultado = ReglasCapturaPuesto().aplicarPropuestas(actual, propuestas)
        if (resultado.error != null) {
            state = state.copy(propuestas = null, aviso = "La ficha cambió. Solicita una propuesta actualizada.")
            return
        }
        generacion += 1
        state = state.copy(
            data = resultado.captura,
            cambiosPendientes = true,
            propuestas = null,
            preguntas = null,
            aviso = if (resultado.rechazadas.isEmpty())
                "Textos incorporados. Elige los niveles con las opciones de la guía."
            else "Se incorporaron los textos permitidos; conservamos los campos que ya habías ajustado.",
        )
    }

    /**
     * Pairs the draft revision with the generation; two vigencias are equal only when no accepted
     * change happened in between.
     */
    @Synchronized fun vigencia(): VigenciaCaptura? = state.data?.let { VigenciaCaptura(it.revision, generacion) }

    @Synchronized
    fun iniciarConfirmacionDescripcion(): Boolean {
        if (state.confirmandoDescripcion) return false
        state = state.copy(confirmandoDescripcion = true, error = null)
        return true
    }

    @Synchronized
    fun terminarConfirmacionDescripcion() {
        state = state.copy(confirmandoDescripcion = false)
    }

    @Synchronized
    fun confirmada(
        value: CapturaGuardada,
        solicitud: VigenciaCaptura,
        contextoEnviado: ContextoCaptura? = null,
    ) {
        val actual = state.data ?: return
        if (value.data.puestoId != actual.puestoId || value.data.organizacionId != actual.organizacionId ||
            value.data.revision != solicitud.revision || value.revisionConfirmada != solicitud.revision
        ) throw IllegalArgumentException("capture_confirmation_invalid")
        val vigente = vigencia() == solicitud
        val contexto = when {
            vigente -> value.data.contexto
            contextoEnviado != null -> reconciliarContexto(contextoEnviado, actual.contexto, value.data.contexto)
            else -> actual.contexto
        }
        state = state.copy(
            data = actual.copy(
                contexto = contexto,
                fuentesTexto = fuentesConContexto(actual, contexto),
            ),
            revisionConfirmada = value.revisionConfirmada,
            error = null,
            confirmandoDescripcion = false,
            aviso = if (vigente) {
                "Descripción confirmada. Puedes reutilizar este mismo puesto."
            } else {
                "La revisión anterior se confirmó. Tus cambios posteriores siguen pendientes de confirmar."
            },
            contextoActual = value.contextoActual,
            revisionPendienteServidor = value.data.versionCaptura >= 5 &&
                value.pendientesServidor.contains("ORTOGRAFIA"),
        )
    }

    @Synchronized
    fun preguntas(value: FormularioPreguntasCaptura, solicitud: VigenciaCaptura) {
        if (vigencia() != solicitud || value.revision != solicitud.revision) {
            state = state.copy(
                preguntas = null,
                aviso = "La ficha cambió. Genera de nuevo sus preguntas para ver la versión actual.",
            )
            return
        }
        state = state.copy(preguntas = value, error = null)
    }
}
