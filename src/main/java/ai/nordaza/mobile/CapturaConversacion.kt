/*
 * Runs a step-by-step conversation that captures a job position description. Each step is a string
 * key such as "NECESIDAD" or "FUNCION:<id>", stored in d.flujo.paso. The functions here pick the
 * next step, send stale steps elsewhere, build the prompt text and decide whether the user may
 * continue. Functions that change the draft return a new CapturaPuesto built with copy(). Pending
 * work is read from ReglasCapturaPuesto().pendientes, usually after actualizarFormato has migrated
 * the draft, so older drafts are judged on the migrated projection. Spelling review depends on a
 * fingerprint (huellaOrtografia) that must match the current texts before corrections are applied
 * or approved.
 */
package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.MonedaPais
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.PreguntaCaptura
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoVehiculo

/**
 * Stateless singleton: its only fields are the three fixed key lists below, and every function
 * reads the draft it is given.
 */
object CapturaConversacion {
    /**
     * Step keys that count as organization context. pendienteContexto and reanudarContextoConocido
     * only test membership here, so the order of pendientes decides which context field comes
     * first, not this list.
     */
    private val contexto = listOf(
        "NOMBRE_ORGANIZACION", "ACTIVIDAD_PRINCIPAL", "DESCRIPCION_BREVE", "PAIS",
    )
    /**
     * Order matters: when the first pending field is a salary field, siguienteDato asks for the
     * earliest entry of this list that is pending. For example, pending [SALARIO_MAXIMO, MONEDA]
     * yields MONEDA.
     */
    private val salario = listOf(
        "MONEDA", "PERIODICIDAD", "SALARIO_MINIMO", "SALARIO_MAXIMO", "COMPOSICION_SALARIO",
    )
    /**
     * Same ordering rule as salario. Pending [FORMACION_MAXIMO, FORMACION_MINIMO] yields
     * FORMACION_MINIMO.
     */
    private val formacion = listOf("FORMACION_MINIMO", "FORMACION_MAXIMO", "FORMACIONES_ACEPTABLES")

    /**
     * True only when all of these hold: the position has a non-blank name, the graph exists and
     * belongs to the same organization, the position appears in the graph, and its superior has
     * not been reviewed. A missing graph, a different organization or an unknown position gives
     * false.
     */
    fun ofrecerSuperiorInicial(
        d: CapturaPuesto,
        grafo: JerarquiaGrafo?,
    ): Boolean {
        if (d.nombre.isBlank()) {
            return false
        }
        if (grafo == null || grafo.organizacionId != d.organizacionId) {
            return false
        }
        val puesto = grafo.puestos.firstOrNull { it.puestoId == d.puestoId } ?: return false
        return !puesto.superiorRevisado
    }

    /**
     * Chooses the hierarchy step to show when the draft is opened. The superior question comes
     * first. The subordinates question comes only for responsibility 4 or 5 with subordinates not
     * yet reviewed. An already confirmed hierarchy returns null.
     */
    fun jerarquiaPendienteAlAbrir(
        d: CapturaPuesto,
        grafo: JerarquiaGrafo?,
        confirmada: Boolean,
    ): String? {
        if (confirmada) {
            return null
        }
        if (grafo == null || grafo.organizacionId != d.organizacionId) {
            return null
        }
        // This lookup also gates the subordinates branch: a position missing from the graph yields
        // null even at responsibility 5.
        val puesto = grafo.puestos.firstOrNull { it.puestoId == d.puestoId } ?: return null
        return when {
            ofrecerSuperiorInicial(d, grafo) -> "JERARQUIA_SUPERIOR"
            // A null responsabilidad is not in the set, so a draft with no responsibility level
            // never gets the subordinates question.
            d.responsabilidad in setOf(4, 5) && !puesto.subordinadosRevisados ->
                "JERARQUIA_SUBORDINADOS"
            else -> null
        }
    }

    /**
     * Finds where to resume after the hierarchy questions. It takes the latest history entry that
     * is not a "JERARQUIA_" step. "NOMBRE", or no such entry, falls back to the first pending
     * context field, and then to "NECESIDAD". For example, history [NOMBRE, JERARQUIA_SUPERIOR]
     * with no context pending returns NECESIDAD.
     */
    fun pasoRetornoJerarquia(d: CapturaPuesto): String {
        val anterior = d.flujo.historialPasos
            .lastOrNull { !it.startsWith("JERARQUIA_") }
            ?.takeIf { it != "NOMBRE" }
            ?: pendienteContexto(d) ?: "NECESIDAD"
        // If the resume target is a context step that is already answered, the conversation moves
        // past it. A null result keeps the chosen step.
        return reanudarContextoConocido(d.copy(
            flujo = d.flujo.copy(paso = anterior),
        )) ?: anterior
    }

    /**
     * Returns null, meaning stay, when the current step is not a context key or is still pending
     * on the migrated draft. Otherwise it returns the next pending context field. With none
     * pending, it returns NECESIDAD while objetivo is blank, and siguienteDato after that.
     */
    fun reanudarContextoConocido(d: CapturaPuesto): String? {
        val paso = d.flujo.paso.takeIf { it in contexto } ?: return null
        val pendientes = ReglasCapturaPuesto()
            .pendientes(actualizarFormato(d))
            .map { it.campo }
        if (paso in pendientes) {
            return null
        }
        return pendienteContexto(d) ?: if (d.objetivo.isBlank()) "NECESIDAD" else siguienteDato(d)
    }

    /**
     * Fills blank context fields of the draft from the organization's current context. It never
     * overwrites a field listed in camposEditadosManualmente or one that already has a non-blank
     * value. A null current context returns the draft unchanged.
     */
    fun conContextoVigente(
        d: CapturaPuesto,
        actual: ContextoCaptura?,
    ): CapturaPuesto {
        if (actual == null) {
            return d
        }
        // This local shadows the object's contexto key list for the rest of the function.
        val contexto = d.contexto
        // Durante la revisión final con organización incluida se conserva lo propuesto
        val reconciliarRevision = d.flujo.revisionFinalPresentada &&
            d.flujo.incluirOrganizacionEnRevision
        // The country is copied from the current context only when the user has not edited PAIS
        // and the draft's country is null or blank.
        val pais = if (!d.camposEditadosManualmente.contains("PAIS") &&
            contexto.pais.isNullOrBlank()
        ) {
            actual.pais
        } else {
            contexto.pais
        }
        // The country list is copied only when the draft's list is empty, the chosen country
        // equals the current one, and PAIS is unedited. This keeps a draft country from being
        // paired with another country's list.
        val paises = if (contexto.paises.isEmpty() &&
            pais == actual.pais && !d.camposEditadosManualmente.contains("PAIS")
        ) {
            actual.paises
        } else {
            contexto.paises
        }
        // For each of the four text fields, the draft value is kept during a final review that
        // includes the organization, after a manual edit, or when it is non-blank. Otherwise the
        // current context value is used. The reconciliation flag does not apply to pais or paises.
        return d.copy(
            contexto = contexto.copy(
                nombreOrganizacion = if (reconciliarRevision || d.camposEditadosManualmente
                        .contains("NOMBRE_ORGANIZACION") || !contexto.nombreOrganizacion.isNullOrBlank()
                ) contexto.nombreOrganizacion else actual.nombreOrganizacion,
                actividadPrincipal = if (reconciliarRevision || d.camposEditadosManualmente
                        .contains("ACTIVIDAD_PRINCIPAL") || !contexto.actividadPrincipal.isNullOrBlank()
                ) contexto.actividadPrincipal else actual.actividadPrincipal,
                descripcionBreve = if (reconciliarRevision || d.camposEditadosManualmente
                        .contains("DESCRIPCION_BREVE") || !contexto.descripcionBreve.isNullOrBlank()
                ) contexto.descripcionBreve else actual.descripcionBreve,
                propositoGeneral = if (reconciliarRevision || d.camposEditadosManualmente
                        .contains("PROPOSITO_GENERAL") || !contexto.propositoGeneral.isNullOrBlank()
                ) contexto.propositoGeneral else actual.propositoGeneral,
                actividadObjetivo = if (reconciliarRevision ||
                    d.camposEditadosManualmente.contains("ACTIVIDAD_OBJETIVO")
                ) {
                    contexto.actividadObjetivo
                } else {
                    // A blank or null actividadObjetivo falls back to the current context unless
                    // the review-reconciliation flag or a manual edit applies. In those two cases
                    // even a blank value is kept.
                    contexto.actividadObjetivo?.takeIf { it.isNotBlank() }
                        ?: actual.actividadObjetivo
                },
                pais = pais,
                paises = paises,
            ),
        )
    }

    // Migra borradores guardados con versiones anteriores del formato de captura
    fun actualizarFormato(d: CapturaPuesto): CapturaPuesto {
        // Migration steps run in this order. Below version 4, a draft parked at ACLARACION_HORARIO
        // restarts the schedule narrative. Below version 5, spelling feedback and the function
        // selection are cleared. Below version 2, compensations are narrowed and travel marked
        // DESEABLE is removed. The draft is then stamped version 9, so a second call skips every
        // version-gated branch.
        val reglas = ReglasCapturaPuesto()
        val flujo = if (d.versionCaptura < 4 && d.flujo.paso == "ACLARACION_HORARIO") {
            d.flujo.copy(
                paso = "HORARIO_RELATO",
                aclaraciones = emptyList(),
                aclaracionActual = 0,
                horarioConfirmado = false,
                respuestaActual = "",
            )
        } else {
            d.flujo
        }
        val sinFeedbackAnterior = if (d.versionCaptura < 5) {
            flujo.copy(
                correccionesOrtograficas = emptyList(),
                ortografiaRevisada = false,
                huellaOrtografia = "",
                ortografiaSinHallazgos = false,
                ortografiaError = "",
                funcionesSeleccionadas = emptyList(),
            )
        } else {
            flujo
        }
        // singleOrNull gives null for zero or several options, so the currency is filled only when
        // the context allows exactly one. An existing currency is never replaced.
        val moneda = MonedaPais.opciones(d.contexto).singleOrNull()
        val salarioMigrado = d.salario.copy(moneda = d.salario.moneda ?: moneda)
        val condiciones = if (d.versionCaptura >= 2) {
            d.condiciones
        } else {
            d.condiciones.copy(
                compensaciones = d.condiciones.compensaciones.intersect(
                    setOf(
                        TipoCompensacion.BASE,
                        TipoCompensacion.COMISIONES,
                        TipoCompensacion.BONIFICACIONES,
                    ),
                ),
                viajes = d.condiciones.viajes?.takeIf {
                    // A travel requirement at DESEABLE level becomes null, so those drafts lose
                    // travel entirely rather than keeping a downgraded value.
                    it.nivel != NivelRequisito.DESEABLE
                },
            )
        }
        // formatoAnterior is cleared and the version is set to 9 before the simplified-description
        // normalization runs on the result.
        return reglas.normalizarDescripcionSimplificada(d.copy(
            salario = salarioMigrado, condiciones = condiciones, flujo = sinFeedbackAnterior,
            formatoAnterior = null, versionCaptura = 9,
        ))
    }

    /**
     * Pushes the source step onto the history when the effective step, resolved through paso(),
     * changes. If the caller already altered the history, for example volver popping an entry, the
     * result is returned untouched so going back is not re-recorded. Only the last 100 entries are
     * kept: a 101st push drops the oldest.
     */
    fun registrarTransicion(
        antes: CapturaPuesto,
        despues: CapturaPuesto,
    ): CapturaPuesto {
        val fuente = paso(antes)
        val destino = paso(despues)
        if (fuente == destino || antes.flujo.historialPasos != despues.flujo.historialPasos) {
            return despues
        }
        return despues.copy(flujo = despues.flujo.copy(
            historialPasos = antes.flujo.historialPasos.plus(fuente).takeLast(100),
        ))
    }

    /**
     * Goes back one step. Steps no longer visible for this draft are first filtered out of the
     * history, so they are dropped for good. The last remaining entry becomes the current step. An
     * empty filtered history leaves the draft unchanged.
     */
    fun volver(d: CapturaPuesto): CapturaPuesto {
        val historial = d.flujo.historialPasos.filter { campoVisible(it, d) }
        if (historial.isEmpty()) {
            return d
        }
        return d.copy(
            flujo = d.flujo.copy(
                paso = historial.last(),
                historialPasos = historial.dropLast(1),
            ),
        )
    }

    /**
     * Fixes the step when a draft is reopened. A simplified description parked on a hidden step is
     * normalized, sent to the next pending field, and has its hidden history entries pruned.
     */
    fun reanudarBorrador(
        d: CapturaPuesto,
        revisionConfirmada: Long?,
        revisionPendienteServidor: Boolean = false,
    ): CapturaPuesto {
        if (d.descripcionSimplificada && !campoVisible(d.flujo.paso, d)) {
            val normalizado = ReglasCapturaPuesto().normalizarDescripcionSimplificada(d)
            val proximo = siguienteDato(normalizado)
            return normalizado.copy(flujo = normalizado.flujo.copy(
                paso = proximo,
                historialPasos = normalizado.flujo.historialPasos.filter { campoVisible(it, normalizado) },
            ))
        }
        // Past that case, only a draft parked at RESUMEN_FINAL is touched. That happens when its
        // revision differs from the confirmed one or the server reports a pending revision.
        if (d.flujo.paso != "RESUMEN_FINAL" ||
            (revisionConfirmada == d.revision && !revisionPendienteServidor)
        ) {
            return d
        }
        val proximo = siguienteDato(d)
        // If everything else is done but the server has a pending revision and the final review is
        // not current, the flow goes back to ORTOGRAFIA. Getting RESUMEN_FINAL again leaves the
        // draft as is.
        val pasoRevision = if (proximo == "RESUMEN_FINAL" &&
            revisionPendienteServidor && !revisionFinalLista(d)
        ) {
            "ORTOGRAFIA"
        } else {
            proximo
        }
        return if (pasoRevision == "RESUMEN_FINAL") {
            d
        } else {
            d.copy(flujo = d.flujo.copy(paso = pasoRevision))
        }
    }

    /**
     * Both require calls throw IllegalArgumentException unless no correction is queued and the
     * stored fingerprint matches the current texts. This blocks approval of text that changed
     * after review.
     */
    fun aprobarOrtografia(d: CapturaPuesto): CapturaPuesto {
        require(d.flujo.correccionesOrtograficas.isEmpty())
        require(d.flujo.huellaOrtografia == ReglasCapturaPuesto().huellaOrtografia(d))
        return d.copy(
            flujo = d.flujo.copy(
                paso = "RESUMEN_FINAL",
                ortografiaRevisada = true,
            ),
        )
    }

    /**
     * Ready only on version 8 or later, after the final review was presented, with no queued
     * corrections and with a fingerprint matching the current texts.
     */
    fun revisionFinalLista(d: CapturaPuesto): Boolean =
        d.versionCaptura >= 8 && d.flujo.revisionFinalPresentada &&
            d.flujo.correccionesOrtograficas.isEmpty() &&
            d.flujo.huellaOrtografia == ReglasCapturaPuesto().huellaOrtografia(d)

    /**
     * Checks every queued correction against the texts of the unmigrated draft before changing
     * anything. A stale fingerprint or a changed field, function or original text fails with
     * "revision_desactualizada". An unknown id fails with "revision_campo_inexistente".
     */
    fun presentarRevisionFinal(d: CapturaPuesto): CapturaPuesto {
        val reglas = ReglasCapturaPuesto()
        if (d.flujo.huellaOrtografia != reglas.huellaOrtografia(d)) {
            throw IllegalArgumentException("revision_desactualizada")
        }
        // Ids must be unique, so that no correction is applied twice in the loop below.
        require(d.flujo.correccionesOrtograficas.map { it.id }.distinct().size ==
            d.flujo.correccionesOrtograficas.size)
        val proyectadas = reglas.textosParaOrtografia(d).associateBy { it.id }
        d.flujo.correccionesOrtograficas.forEach { pendiente ->
            val actual = proyectadas[pendiente.id]
                ?: throw IllegalArgumentException("revision_campo_inexistente")
            if (actual.campo != pendiente.campo || actual.funcionId != pendiente.funcionId ||
                actual.original != pendiente.original
            ) {
                throw IllegalArgumentException("revision_desactualizada")
            }
        }
        // Corrections are applied to the migrated draft. Only ids that still exist after migration
        // are used, in queue order.
        var revisado = actualizarFormato(d)
        val vigentes = reglas.textosParaOrtografia(revisado).map { it.id }.toSet()
        // Iterates d's queue rather than revisado's, because migrating a draft below version 5
        // empties the queue held in revisado.flujo.
        d.flujo.correccionesOrtograficas
            .filter { it.id in vigentes }
            .forEach { pendiente ->
                revisado = reglas.aplicarCorreccionOrtografica(revisado, pendiente)
            }
        return revisado.copy(
            flujo = revisado.flujo.copy(
                paso = "RESUMEN_FINAL",
                correccionesOrtograficas = emptyList(),
                huellaOrtografia = reglas.huellaOrtografia(revisado),
                ortografiaRevisada = false,
                revisionFinalPresentada = true,
            ),
        )
    }

    /**
     * Requires a presented, still-current final review. Visa countries are normalized before
     * aprobarOrtografia re-checks the queue and the fingerprint.
     */
    fun aprobarRevisionFinal(d: CapturaPuesto): CapturaPuesto {
        require(revisionFinalLista(d)) { "revision_final_no_presentada" }
        return aprobarOrtografia(normalizarPaisesVisa(d))
    }

    /**
     * Trims each visa country, drops empty ones and removes duplicates, keeping the first
     * occurrence. For example, [" Chile", "Chile ", ""] becomes ["Chile"]. Without a visa
     * requirement the draft is returned unchanged.
     */
    fun normalizarPaisesVisa(d: CapturaPuesto): CapturaPuesto {
        val visa = d.condiciones.visa ?: return d
        return d.copy(condiciones = d.condiciones.copy(visa = visa.copy(
            paises = visa.paises.map(String::trim).filter(String::isNotEmpty).distinct(),
        )))
    }

    /**
     * Resolves the head of the correction queue only. Accepting applies it and rejecting keeps the
     * text. In both cases the head is removed and the fingerprint is recomputed, so the next
     * correction is checked against the updated text.
     */
    fun resolverCorreccion(
        d: CapturaPuesto,
        aceptar: Boolean,
        expectedId: String? = null,
    ): CapturaPuesto {
        val reglas = ReglasCapturaPuesto()
        // esperada is null when no expectedId is passed. It is false when the queue is empty or
        // its head has another id, and a stale tap then returns the draft unchanged.
        val esperada = expectedId?.let { id -> d.flujo.correccionesOrtograficas.firstOrNull()?.id == id }
        if (esperada == false) {
            return d
        }
        require(d.flujo.huellaOrtografia == reglas.huellaOrtografia(d))
        // Without expectedId the queue must be non-empty, since first() throws
        // NoSuchElementException on an empty list.
        val actual = d.flujo.correccionesOrtograficas.first()
        val conCorreccion = if (aceptar) {
            reglas.aplicarCorreccionOrtografica(d, actual)
        } else {
            d
        }
        return conCorreccion.copy(
            flujo = conCorreccion.flujo.copy(
                correccionesOrtograficas = d.flujo.correccionesOrtograficas.drop(1),
                ortografiaRevisada = false,
                huellaOrtografia = reglas.huellaOrtografia(conCorreccion),
            ),
        )
    }

    /**
     * Functions are capped at five, and a sixth request returns the draft unchanged. In simplified
     * mode the detail is prefilled with "No aplica", since campoVisible hides the detail step
     * there. The flow then moves to the new function's step, using the id FuncionCaptura assigns.
     */
    fun agregarFuncion(d: CapturaPuesto): CapturaPuesto {
        if (d.funciones.size >= 5) {
            return d
        }
        val nueva = FuncionCaptura(
            detalle = if (ReglasCapturaPuesto().esDescripcionSimplificada(d)) "No aplica" else "",
        )
        return d.copy(
            funciones = d.funciones + nueva,
            flujo = d.flujo.copy(paso = "FUNCION:${nueva.id}"),
        )
    }

    /**
     * Keeps only questions with no condicionPreguntaId.
     */
    fun preguntasVisibles(formulario: FormularioPreguntasCaptura): List<PreguntaCaptura> =
        formulario.preguntas.filter { it.condicionPreguntaId == null }

    /**
     * Collects details of the functions listed before funcionId, trimmed, non-blank and
     * deduplicated. An id not in the list makes takeWhile run to the end, returning every
     * function's detail.
     */
    fun detallesAnteriores(d: CapturaPuesto, funcionId: String): List<String> =
        d.funciones.takeWhile { it.id != funcionId }.map { it.detalle.trim() }
            .filter(String::isNotBlank).distinct()

    /**
     * Candidates are FUNCION proposals that carry a funcionId. DETALLE_FUNCION proposals are read
     * separately by id.
     */
    fun candidatas(d: CapturaPuesto): List<PropuestaTextoCaptura> =
        d.flujo.propuestasPendientes
            .filter { it.campo == CampoTextoCaptura.FUNCION && it.funcionId != null }

    /**
     * With no candidates but existing functions, each function is turned into a title proposal and
     * a detail proposal, and all of them are preselected. Otherwise only the step changes, so
     * earlier proposals and the selection survive.
     */
    fun prepararSeleccion(d: CapturaPuesto): CapturaPuesto =
        if (candidatas(d).isEmpty() && d.funciones.isNotEmpty()) {
            val propuestas = d.funciones.flatMap { funcion ->
                listOf(
                    PropuestaTextoCaptura(
                        campo = CampoTextoCaptura.FUNCION, texto = funcion.texto,
                        fuente = "Descripci\u00f3n actual del puesto", funcionId = funcion.id,
                    ),
                    PropuestaTextoCaptura(
                        campo = CampoTextoCaptura.DETALLE_FUNCION, texto = funcion.detalle,
                        fuente = "Descripci\u00f3n actual del puesto", funcionId = funcion.id,
                    ),
                )
            }
            d.copy(
                flujo = d.flujo.copy(
                    paso = "SELECCION_FUNCIONES",
                    propuestasPendientes = propuestas,
                    funcionesSeleccionadas = d.funciones.map { it.id },
                ),
            )
        } else {
            d.copy(flujo = d.flujo.copy(paso = "SELECCION_FUNCIONES"))
        }

    /**
     * The narrative must be non-blank and at most 8000 characters, the same budget
     * espacioAclaracion uses. The draft is migrated first, then gets the narrative and proposals,
     * has its review sets reset, and returns to RESUMEN_NECESIDAD with the need unconfirmed.
     */
    fun incorporarPdf(d: CapturaPuesto, propuesta: PropuestaPdf): CapturaPuesto {
        require(propuesta.relato.isNotBlank() && propuesta.relato.length <= 8000)
        // Preselection applies only when the FUNCION proposal ids number five or fewer. With six
        // ids nothing is preselected, and the user must choose in SELECCION_FUNCIONES.
        val seleccionadas = propuesta.propuestas
            .filter { it.campo == CampoTextoCaptura.FUNCION }
            .mapNotNull { it.funcionId }
            .takeIf { it.size <= 5 }
            .orEmpty()
        val actualizado = actualizarFormato(d)
        return ReglasCapturaPuesto().normalizarDescripcionSimplificada(
            actualizado.copy(
            relato = propuesta.relato,
            descripcionSimplificada = propuesta.descripcionSimplificada,
            flujo = actualizado.flujo.copy(
                paso = "RESUMEN_NECESIDAD",
                resumenNecesidad = propuesta.relato,
                objetivoPropuesto = propuesta.objetivo,
                necesidadConfirmada = false,
                descripcionSimplificadaPropuesta = propuesta.descripcionSimplificada,
                propuestasPendientes = propuesta.propuestas,
                funcionesRevisadas = emptySet(),
                detallesRevisados = emptySet(),
                metodologiaExplicada = true,
                funcionesSeleccionadas = seleccionadas,
            ),
        ))
    }

    /**
     * Ids that are not candidates are ignored. Deselecting removes an id. Selecting adds it unless
     * it is already present or five are selected. The result is rebuilt in candidate order:
     * candidates [a, b, c] with selection [c], after choosing a, give [a, c].
     */
    fun elegirFuncion(
        d: CapturaPuesto,
        id: String,
        elegida: Boolean,
    ): CapturaPuesto {
        if (candidatas(d).none { it.funcionId == id }) {
            return d
        }
        val actual = d.flujo.funcionesSeleccionadas
        val nueva = when {
            !elegida -> actual - id
            id in actual || actual.size >= 5 -> actual
            else -> actual + id
        }
        return d.copy(
            flujo = d.flujo.copy(
                funcionesSeleccionadas = candidatas(d).mapNotNull { it.funcionId }
                    .filter { it in nueva },
            ),
        )
    }

    /**
     * Requires 3 to 5 distinct ids. Each must be a candidate, or first() throws
     * NoSuchElementException, and each must have non-blank text. Functions are rebuilt in
     * selection order, and unselected functions are dropped.
     */
    fun confirmarSeleccionFunciones(d: CapturaPuesto): CapturaPuesto {
        val ids = d.flujo.funcionesSeleccionadas
        require(ids.size in 3..5 && ids.distinct().size == ids.size)
        val candidatas = candidatas(d)
        val funciones = ids.map { id ->
            val actualizada = candidatas.first { it.funcionId == id }
            require(!actualizada.texto.isNullOrBlank())
            val anterior = d.funciones.firstOrNull { it.id == id }
            val detalleActualizado = d.flujo.propuestasPendientes.firstOrNull {
                it.campo == CampoTextoCaptura.DETALLE_FUNCION && it.funcionId == id
            }?.texto
            // The detail comes from a DETALLE_FUNCION proposal for the id if there is one, then
            // from the existing function, then falls back to an empty string.
            val detalle = detalleActualizado ?: anterior?.detalle ?: ""
            anterior?.copy(texto = actualizada.texto, detalle = detalle)
                ?: FuncionCaptura(id = id, texto = actualizada.texto, detalle = detalle)
        }
        return ReglasCapturaPuesto().normalizarDescripcionSimplificada(
            d.copy(
            funciones = funciones,
            camposEditadosManualmente = d.camposEditadosManualmente.filterTo(mutableSetOf()) { campo ->
                !campo.contains(':') ||
                    ids.any { it == campo.substringAfter(':') } ||
                    candidatas.any { it.funcionId == campo.substringAfter(':') }
            },
            fuentesTexto = d.fuentesTexto.filter {
                // Text sources scoped to a function are kept only for selected ids. Unscoped
                // sources stay.
                !it.campo.contains(':') || it.campo.substringAfter(':') in ids
            },
            flujo = d.flujo.copy(
                paso = "FUNCION:${ids.first()}",
                detallesRevisados = emptySet(),
                funcionesRevisadas = emptySet(),
            ),
            ),
        )
    }

    /**
     * A new schedule narrative clears the clarifications, the current answer and the confirmation,
     * and goes back to HORARIO_RELATO.
     */
    fun nuevaNarracionHorario(d: CapturaPuesto, texto: String): CapturaPuesto =
        d.copy(
            flujo = d.flujo.copy(
                paso = "HORARIO_RELATO", aclaraciones = emptyList(), aclaracionActual = 0,
                horarioRelato = texto, respuestaActual = "",
                horarioConfirmado = false,
            ),
        )

    /**
     * Omitting clears the observations. observacionesElegidas becomes !omitir, which paso() checks
     * before allowing OBSERVACIONES_TEXTO. The next step is computed on the updated draft so
     * pendientes sees the answer.
     */
    fun observacionesListas(d: CapturaPuesto, omitir: Boolean): CapturaPuesto {
        val respondido = d.copy(
            condiciones = if (omitir) d.condiciones.copy(observaciones = null) else d.condiciones,
            flujo = d.flujo.copy(observacionesRevisadas = true, observacionesElegidas = !omitir),
        )
        return respondido.copy(flujo = respondido.flujo.copy(paso = siguienteDato(respondido)))
    }

    /**
     * Simplified descriptions skip EXPERIENCIA_OBJETIVO, which campoVisible hides for them. The
     * confirmed objective is also stored as the proposed one.
     */
    fun confirmarObjetivo(d: CapturaPuesto): CapturaPuesto =
        d.copy(
            flujo = d.flujo.copy(
                paso = if (ReglasCapturaPuesto().esDescripcionSimplificada(d)) "RESPONSABILIDAD" else "EXPERIENCIA_OBJETIVO",
                necesidadConfirmada = true,
                objetivoPropuesto = d.objetivo,
            ),
        )

    /**
     * Requires a level from 1 to 5. Any proposed simplified flag is applied and then cleared, and
     * the draft is normalized. The step itself is not changed here.
     */
    fun confirmarResponsabilidad(d: CapturaPuesto): CapturaPuesto {
        require(d.responsabilidad in 1..5)
        return ReglasCapturaPuesto().normalizarDescripcionSimplificada(
            d.copy(
            flujo = d.flujo.copy(descripcionSimplificadaPropuesta = null),
            descripcionSimplificada = d.flujo.descripcionSimplificadaPropuesta
                ?: d.descripcionSimplificada,
        ))
    }

    /**
     * Stores the level. If no proposal exists yet, true is proposed when the rules judge d
     * simplified, evaluated on d before the new level is stored, and null otherwise. An existing
     * proposal, even false, is kept.
     */
    fun elegirResponsabilidad(d: CapturaPuesto, nivel: Int): CapturaPuesto {
        require(nivel in 1..5)
        return d.copy(
            responsabilidad = nivel,
            flujo = d.flujo.copy(
                descripcionSimplificadaPropuesta = d.flujo.descripcionSimplificadaPropuesta ?: true.takeIf {
                    ReglasCapturaPuesto().esDescripcionSimplificada(d)
                },
            ),
        )
    }

    /**
     * In full mode the detail step for the same function comes next. In simplified mode the draft
     * is normalized, the function is marked reviewed, and the flow moves to the next unreviewed
     * function.
     */
    fun confirmarTextoFuncion(d: CapturaPuesto, id: String): CapturaPuesto {
        if (!ReglasCapturaPuesto().esDescripcionSimplificada(d)) {
            return d.copy(flujo = d.flujo.copy(paso = "DETALLE_FUNCION:$id"))
        }
        val queda = ReglasCapturaPuesto().normalizarDescripcionSimplificada(d)
        val revisada = queda.copy(
            flujo = queda.flujo.copy(
                funcionesRevisadas = queda.flujo.funcionesRevisadas + id,
            ),
        )
        return revisada.copy(
            flujo = revisada.flujo.copy(
                paso = siguienteFuncion(revisada, id),
            ),
        )
    }

    /**
     * The flag must be set before siguienteDato runs. Otherwise it would return HERO_IMAGE again.
     */
    fun imagenHeroLista(d: CapturaPuesto): CapturaPuesto {
        val revisada = d.copy(
            flujo = d.flujo.copy(heroImageRevisada = true),
        )
        return revisada.copy(flujo = revisada.flujo.copy(paso = siguienteDato(revisada)))
    }

    /**
     * Simplified descriptions hide the experience step and every per-function detail and level
     * step. The other keys depend on vehicle, visa, travel, overtime or education answers. Any key
     * not listed is visible.
     */
    fun campoVisible(key: String, d: CapturaPuesto): Boolean {
        val simplificada = ReglasCapturaPuesto().esDescripcionSimplificada(d)
        if (
            simplificada && (
                key == "EXPERIENCIA_OBJETIVO" ||
                    key.startsWith("DETALLE_FUNCION:") ||
                    key.startsWith("NIVEL_FUNCION:")
                )
        ) {
            return false
        }
        return when (key) {
            "VEHICULO" -> with(ReglasCapturaPuesto()) { d.requiereVehiculo() }
            "LICENCIA_TIPO" -> with(ReglasCapturaPuesto()) { d.requiereVehiculo() }
            "VEHICULO_OTRO" -> with(ReglasCapturaPuesto()) { d.requiereVehiculo() } &&
                d.condiciones.vehiculo?.nivel in setOf(
                    NivelRequisito.DESEABLE,
                    NivelRequisito.INDISPENSABLE,
                ) &&
                d.condiciones.vehiculo?.tipo == TipoVehiculo.OTRO
            "VEHICULO_TIPO" -> with(ReglasCapturaPuesto()) { d.requiereVehiculo() } &&
                d.condiciones.vehiculo?.nivel in setOf(NivelRequisito.DESEABLE, NivelRequisito.INDISPENSABLE)
            "VISA" -> with(ReglasCapturaPuesto()) { d.requiereVisa() }
            "VISA_PAISES" -> with(ReglasCapturaPuesto()) { d.requiereVisa() } &&
                d.condiciones.visa?.nivel in setOf(NivelRequisito.DESEABLE, NivelRequisito.INDISPENSABLE)
            "VIAJES_FRECUENCIA", "VIAJES_DURACION" ->
                d.condiciones.viajes?.nivel == NivelRequisito.INDISPENSABLE
            "HORAS_EXTRA_DETALLE" -> d.horasExtra == FrecuenciaHorasExtra.OTRO
            "FORMACIONES_ACEPTABLES" -> with(ReglasCapturaPuesto()) { actualizarFormato(d).requiereFormacionesAceptables() }
            else -> true
        }
    }

    /**
     * Schedule clarifications get a fixed 4000 characters. Otherwise the answer shares 8000
     * characters with d.relato, the current question and 3 more, with a floor of 0. For example, a
     * 7000-character narrative and a 100-character question leave 897.
     */
    fun espacioAclaracion(d: CapturaPuesto, horario: Boolean): Int =
        if (horario) {
            4000
        } else {
            val relato = if (horario) d.flujo.horarioRelato else d.relato
            val pregunta = d.flujo.aclaraciones.getOrNull(d.flujo.aclaracionActual).orEmpty()
            (8000 - relato.length - pregunta.length - 3).coerceAtLeast(0)
        }

    fun paso(d: CapturaPuesto): String {
        // A blank stored step is replaced by pasoVacio's derived step before any redirect applies.
        val inicial = d.flujo.paso.takeIf(String::isNotBlank) ?: pasoVacio(d)
        // Redirige pasos guardados que ya no corresponden al estado actual del borrador
        val conContexto = when (inicial) {
            "NECESIDAD" -> if (!d.flujo.metodologiaExplicada && d.relato.isBlank()) {
                "METODOLOGIA"
            } else {
                inicial
            }
            "DESCRIPCION_BREVE" -> pendienteContexto(d)
                ?: if (d.objetivo.isBlank()) "NECESIDAD" else siguienteDato(d)
            "FORMACIONES_ACEPTABLES" -> when {
                d.formacion.minimo == null -> "FORMACION_MINIMO"
                d.formacion.maximo == null -> "FORMACION_MAXIMO"
                else -> inicial
            }
            "MONEDA" -> if (MonedaPais.opciones(d.contexto).isEmpty()) "PAIS" else inicial
            "SALARIO_MINIMO", "SALARIO_MAXIMO" ->
                contextoSalarialPendiente(d) ?: inicial
            "VIAJES_ALCANCE" -> "VIAJES"
            "VIAJES_DETALLE" -> if (d.condiciones.viajes?.nivel == NivelRequisito.INDISPENSABLE) {
                "VIAJES_FRECUENCIA"
            } else {
                "VIAJES"
            }
            "ACLARACION_HORARIO" ->
                if (d.versionCaptura < 4) "HORARIO_RELATO" else inicial
            "ORTOGRAFIA" ->
                if (d.versionCaptura >= 6 && !d.flujo.heroImageRevisada) "HERO_IMAGE" else inicial
            "ORTOGRAFIA_REVISION" ->
                if (d.versionCaptura >= 5 && d.flujo.huellaOrtografia ==
                    ReglasCapturaPuesto().huellaOrtografia(d)
                ) {
                    inicial
                } else {
                    "ORTOGRAFIA"
                }
            "OBSERVACIONES_TEXTO" -> if (d.flujo.observacionesElegidas == true) {
                inicial
            } else {
                "OBSERVACIONES"
            }
            else -> inicial
        }
        // substringBefore returns the whole key when there is no ':', so only keyed function steps
        // match. "FUNCION:abc" looks up id "abc". A deleted function jumps to the first unreviewed
        // function, or to siguienteDato.
        if (conContexto.substringBefore(':') in setOf(
                "FUNCION", "DETALLE_FUNCION", "NIVEL_FUNCION",
            ) && d.funciones.none { it.id == conContexto.substringAfter(':') }
        ) {
            return d.funciones.firstOrNull { it.id !in d.flujo.funcionesRevisadas }
                ?.let { "FUNCION:${it.id}" } ?: siguienteDato(d)
        }
        return if (!campoVisible(conContexto, d)) {
            siguienteDato(d)
        } else if (conContexto == "FUNCIONES_CONFIRMAR" && d.funciones.size !in 3..4) {
            siguienteDato(d)
        } else {
            conContexto
        }
    }

    /**
     * Fallback order: pending context, then the summary when nothing is pending, then the need,
     * experience, responsibility, and finally the first function. funciones is non-empty in that
     * last branch because the NECESIDAD branch catches an empty list.
     */
    private fun pasoVacio(d: CapturaPuesto): String =
        pendienteContexto(d) ?: when {
            ReglasCapturaPuesto().pendientes(d).isEmpty() -> "RESUMEN_FINAL"
            d.objetivo.isBlank() || d.funciones.isEmpty() -> "NECESIDAD"
            d.experienciaObjetivo == null && !ReglasCapturaPuesto().esDescripcionSimplificada(d) ->
                "EXPERIENCIA_OBJETIVO"
            d.responsabilidad == null -> "RESPONSABILIDAD"
            else -> "FUNCION:${d.funciones.first().id}"
        }

    /**
     * Returns the first context field in the order pendientes reports them for the migrated draft,
     * or null.
     */
    fun pendienteContexto(d: CapturaPuesto): String? =
        ReglasCapturaPuesto().pendientes(actualizarFormato(d))
            .firstOrNull { it.campo in contexto }?.campo

    /**
     * Salary amounts need a valid currency and a periodicity first. A null or unlisted currency
     * leads to PAIS when the context has no currency options, and to MONEDA otherwise.
     */
    private fun contextoSalarialPendiente(d: CapturaPuesto): String? {
        val proyectado = actualizarFormato(d)
        return when {
            proyectado.salario.moneda !in MonedaPais.opciones(proyectado.contexto) ->
                if (MonedaPais.opciones(proyectado.contexto).isEmpty()) "PAIS" else "MONEDA"
            proyectado.salario.periodicidad == null -> "PERIODICIDAD"
            else -> null
        }
    }

    /**
     * Chooses the next step from the pending fields of the migrated draft. ORTOGRAFIA is ignored
     * once the final review is ready.
     */
    fun siguienteDato(d: CapturaPuesto): String {
        val pendiente = ReglasCapturaPuesto().pendientes(actualizarFormato(d))
            .map { it.campo }
            .filterNot { it == "ORTOGRAFIA" && revisionFinalLista(d) }
            .let { campos ->
                // Los datos de salario y de formación se piden en su orden propio
                val primero = campos.firstOrNull()
                when {
                    primero in salario ->
                        salario.firstOrNull { it in campos }
                    primero in formacion ->
                        formacion.firstOrNull { it in campos }
                    else -> primero
                }
            }
        // The hero image comes before the spelling review or the summary. For example, with only
        // ORTOGRAFIA pending and the image unreviewed, the result is HERO_IMAGE.
        if ((pendiente == null || pendiente == "ORTOGRAFIA") && !d.flujo.heroImageRevisada) {
            return "HERO_IMAGE"
        }
        // No pending field means RESUMEN_FINAL. JORNADA is asked through the narrative step, and
        // MONEDA without options goes to PAIS.
        return when (pendiente) {
            null -> "RESUMEN_FINAL"
            "MONEDA" -> if (MonedaPais.opciones(d.contexto).isEmpty()) "PAIS" else pendiente
            "JORNADA" -> "HORARIO_RELATO"
            else -> pendiente
        }
    }

    /**
     * The minimum level always leads to the maximum. The maximum leads to acceptable degrees only
     * when that step is visible, and every other case defers to siguienteDato.
     */
    fun siguienteFormacion(paso: String, d: CapturaPuesto): String =
        when {
            paso == "FORMACION_MINIMO" -> "FORMACION_MAXIMO"
            paso == "FORMACION_MAXIMO" &&
                campoVisible("FORMACIONES_ACEPTABLES", d) -> "FORMACIONES_ACEPTABLES"
            else -> siguienteDato(d)
        }

    /**
     * Only the two level fields are accepted. If the draft is parked on FORMACIONES_ACEPTABLES,
     * the stored step is replaced by paso(d), computed before the new level is stored.
     */
    fun elegirNivelAcademico(
        d: CapturaPuesto, campo: String, nivel: NivelAcademico,
    ): CapturaPuesto {
        require(campo == "FORMACION_MINIMO" || campo == "FORMACION_MAXIMO")
        val flujo = if (d.flujo.paso == "FORMACIONES_ACEPTABLES") {
            d.flujo.copy(paso = paso(d))
        } else {
            d.flujo
        }
        return d.copy(
            formacion = if (campo == "FORMACION_MINIMO") {
                d.formacion.copy(minimo = nivel)
            } else {
                d.formacion.copy(maximo = nivel)
            },
            flujo = flujo,
        )
    }

    /**
     * Returns the first unreviewed function other than id, in list order, which may lie before the
     * current one. With none left, it returns FUNCIONES_CONFIRMAR when there are 3 or 4 functions,
     * and siguienteDato otherwise.
     */
    fun siguienteFuncion(d: CapturaPuesto, id: String): String {
        d.funciones.firstOrNull { it.id != id && it.id !in d.flujo.funcionesRevisadas }
            ?.let { return "FUNCION:${it.id}" }
        return if (d.funciones.size in 3..4) "FUNCIONES_CONFIRMAR" else siguienteDato(d)
    }

    /**
     * Maps a step key to its prompt. Prefix checks run first and exact keys fall through to the
     * inner when. An unknown key gets a generic review prompt.
     */
    fun pregunta(paso: String, d: CapturaPuesto): String =
        when {
            paso == "JERARQUIA_SUPERIOR" -> "\u00bfA qu\u00e9 puesto reporta ${d.nombre}?"
            paso == "JERARQUIA_SUBORDINADOS" ->
                "\u00bfQu\u00e9 puestos estar\u00e1n a cargo de ${d.nombre}?"
            paso == "METODOLOGIA" -> "Vamos a describir el puesto que necesitas."
            paso == "NECESIDAD" -> "Cu\u00e9ntame de forma general qu\u00e9 necesitas que haga la persona que vas a contratar."
            paso.startsWith("ACLARACION") ->
                d.flujo.aclaraciones.getOrNull(d.flujo.aclaracionActual) ?: "\u00bfQu\u00e9 resultado debe conseguir y qu\u00e9 tareas har\u00e1 habitualmente?"
            paso == "RESUMEN_NECESIDAD" -> "As\u00ed entend\u00ed lo que buscas. \u00bfQuieres a\u00f1adir o ajustar algo antes de continuar?"
            paso == "OBJETIVO" -> "Este ser\u00eda el objetivo general del puesto. Rev\u00edsalo y aj\u00fastalo si hace falta."
            paso == "EXPERIENCIA_OBJETIVO" -> "\u00bfQu\u00e9 experiencia o conocimiento necesita para lograr este objetivo?\n\n${d.objetivo}"
            paso == "RESPONSABILIDAD" -> "\u00bfCon cu\u00e1nta autonom\u00eda y responsabilidad trabajar\u00e1?"
            paso.startsWith("FUNCION:") -> {
                // An id not found gives indexOfFirst -1, so the prompt shows function 0 of the
                // total.
                val numero = d.funciones.indexOfFirst { it.id == paso.substringAfter(':') } + 1
                "Revisemos la funci\u00f3n $numero de ${d.funciones.size}. Puedes ajustarla antes de continuar."
            }
            paso.startsWith("DETALLE_FUNCION:") -> {
                val actual = d.funciones.firstOrNull { it.id == paso.substringAfter(':') }?.texto
                "Nombra el software, hardware, tipo de equipo o m\u00e9todo con los que se hace esta funci\u00f3n.\n\n${actual ?: ""}"
            }
            paso.startsWith("NIVEL_FUNCION:") -> {
                val actual = d.funciones.firstOrNull { it.id == paso.substringAfter(':') }?.texto
                "\u00bfQu\u00e9 experiencia o conocimiento necesita para esta funci\u00f3n?\n\n${actual ?: ""}"
            }
            paso == "FUNCIONES_CONFIRMAR" -> "${d.funciones.size} funciones completadas de un máximo de 5. \u00bfQuieres agregar otra o son suficientes?"
            // More than five candidates means the selection must be trimmed before continuing.
            paso == "SELECCION_FUNCIONES" -> if (candidatas(d).size > 5) {
                "Tu borrador anterior tiene más de 5 funciones propuestas. Incluye de 3 a 5 para continuar."
            } else {
                "Revisemos las funciones principales, agrupadas por tipo de actividad en un máximo de 5."
            }
            paso == "HORARIO_RELATO" -> "\u00bfQu\u00e9 d\u00edas y a qu\u00e9 horas trabajar\u00e1? Puedes explicarlo con tus palabras."
            paso == "HORARIO_REVISION" -> "\u00bfAs\u00ed queda el horario? Toca un d\u00eda para ajustar la hora de inicio y de fin."
            paso == "ORTOGRAFIA" -> "Vamos a revisar la descripci\u00f3n de este puesto antes de publicarlo."
            paso == "HERO_IMAGE" -> "Selecciona una imagen que represente tu idea de la persona que quieres para este puesto"
            paso == "ORTOGRAFIA_REVISION" -> if (d.flujo.correccionesOrtograficas.isEmpty()) {
                "La revisi\u00f3n de los textos est\u00e1 lista. \u00bfConfirmas esta versi\u00f3n?"
            } else {
                "Revisa esta propuesta. \u00bfQuieres aceptarla o conservar tu texto?"
            }
            paso == "OBSERVACIONES" -> "\u00bfQuieres agregar observaciones o requerimientos adicionales para este puesto?"
            paso == "OBSERVACIONES_TEXTO" -> "Escribe las observaciones o requerimientos adicionales que el candidato debe conocer."
            paso == "RESUMEN_FINAL" -> "Tu descripci\u00f3n est\u00e1 lista para revisar y guardar."
            else -> when (paso) {
            "NOMBRE" -> "\u00bfC\u00f3mo llamar\u00e1s a este puesto?"
            "DESCRIPCION_BREVE" -> "\u00bfC\u00f3mo describir\u00edas brevemente tu negocio?"
            "NOMBRE_ORGANIZACION" -> "\u00bfC\u00f3mo se llama tu organizaci\u00f3n?"
            "ACTIVIDAD_PRINCIPAL" -> "\u00bfA qu\u00e9 se dedica tu organizaci\u00f3n y qu\u00e9 busca lograr?"
            "PAIS" -> "\u00bfEn qu\u00e9 pa\u00edses opera tu organizaci\u00f3n? Puedes elegir m\u00e1s de uno."
            "MONEDA" -> "\u00bfEn qu\u00e9 moneda pagar\u00e1s?"
            "PERIODICIDAD" -> "\u00bfC\u00f3mo deseas ofrecer el salario?"
            "SALARIO_MINIMO" -> "\u00bfCu\u00e1l es el salario m\u00ednimo que ofreces?"
            "SALARIO_MAXIMO" -> "\u00bfCu\u00e1l es el salario m\u00e1ximo que ofreces?"
            "FORMACION_MINIMO" -> "\u00bfCu\u00e1l es el nivel de formaci\u00f3n acad\u00e9mica formal m\u00ednimo aceptable?"
            "FORMACION_MAXIMO" -> "\u00bfCu\u00e1l es el nivel de formaci\u00f3n acad\u00e9mica formal m\u00e1ximo aceptable?"
            "FORMACIONES_ACEPTABLES" -> "Nombra las carreras, \u00e1reas de estudio o \u00e1reas profesionales admitidas."
            "VEHICULO" -> "\u00bfContar con veh\u00edculo es no requerido, deseable o indispensable?"
            "VEHICULO_TIPO" -> "\u00bfQu\u00e9 tipo de veh\u00edculo necesita?"
            "VEHICULO_OTRO" -> "\u00bfCu\u00e1l es el otro tipo de veh\u00edculo?"
            "LICENCIA_TIPO" -> "\u00bfQu\u00e9 tipo de licencia necesita?"
            "LICENCIA" -> "\u00bfLicencia de conducir es requerida para este puesto?"
            "VIAJES" -> "\u00bfEn este puesto es requerido viajar?"
            "VIAJES_ALCANCE" -> "\u00bfLos viajes ser\u00edan dentro del pa\u00eds, fuera o ambos?"
            "VIAJES_DETALLE" -> "\u00bfCon qu\u00e9 frecuencia y duraci\u00f3n debe viajar?"
            "VIAJES_FRECUENCIA" -> "\u00bfCon qu\u00e9 frecuencia debe viajar?"
            "VIAJES_DURACION" -> "Tiempo regular de duraci\u00f3n de cada viaje"
            "VISA" -> "\u00bfUna visa es requerida o deseable?"
            "VISA_PAISES" -> "\u00bfDe qu\u00e9 pa\u00edses necesita visa?"
            "COMPOSICION_SALARIO" -> "\u00bfC\u00f3mo se compone el salario? Puedes elegir m\u00e1s de una opci\u00f3n."
            "HORAS_EXTRA" -> "\u00bfEs requerido trabajar horas extra en este puesto?"
            "HORAS_EXTRA_DETALLE" -> "\u00bfEn qu\u00e9 casos y con qu\u00e9 frecuencia necesitar\u00eda trabajar horas extra?"
            else -> "Revisa esta respuesta antes de continuar."
        }
        }

    /**
     * Clarification answers must be non-blank and within espacioAclaracion's budget. Detail steps
     * pass with a non-blank detail or once the id is marked reviewed. Unlisted steps defer to
     * camposCompletos.
     */
    fun puedeContinuar(paso: String, d: CapturaPuesto): Boolean =
        when {
            paso == "METODOLOGIA" -> true
            paso == "NECESIDAD" -> d.relato.isNotBlank()
            paso.startsWith("ACLARACION") ->
                d.flujo.respuestaActual.isNotBlank() &&
                    d.flujo.respuestaActual.length <= espacioAclaracion(d, paso == "ACLARACION_HORARIO")
            paso == "RESUMEN_NECESIDAD" -> d.flujo.resumenNecesidad.isNotBlank()
            paso == "OBJETIVO" -> d.objetivo.isNotBlank()
            paso == "SELECCION_FUNCIONES" -> seleccionCompleta(d)
            paso == "ORTOGRAFIA" -> true
            paso == "OBSERVACIONES" -> d.flujo.observacionesElegidas != null
            paso == "OBSERVACIONES_TEXTO" -> !d.condiciones.observaciones.isNullOrBlank()
            paso == "ORTOGRAFIA_REVISION" -> d.flujo.correccionesOrtograficas.isEmpty() &&
                d.flujo.huellaOrtografia == ReglasCapturaPuesto().huellaOrtografia(d)
            paso.startsWith("FUNCION:") -> d.funciones.firstOrNull { it.id == paso.substringAfter(':') }
                ?.texto?.isNotBlank() == true
            paso.startsWith("DETALLE_FUNCION:") -> d.funciones
                .firstOrNull { it.id == paso.substringAfter(':') }
                ?.let { it.detalle.isNotBlank() || it.id in d.flujo.detallesRevisados } == true
            paso == "HORARIO_RELATO" -> d.flujo.horarioRelato.isNotBlank()
            paso == "HORARIO_REVISION" -> horarioRevisionCompleto(d)
            else -> camposCompletos(paso, d)
        }

    /**
     * Mirrors confirmarSeleccionFunciones: 3 to 5 ids, each matching a candidate with non-blank
     * text.
     */
    private fun seleccionCompleta(d: CapturaPuesto): Boolean {
        val seleccion = d.flujo.funcionesSeleccionadas
        val candidatas = candidatas(d)
        return seleccion.size in 3..5 && seleccion.all { id ->
            candidatas.any { it.funcionId == id && !it.texto.isNullOrBlank() }
        }
    }

    /**
     * Simulates confirming the schedule. If JORNADA is still pending even then, the schedule
     * itself is incomplete.
     */
    private fun horarioRevisionCompleto(d: CapturaPuesto): Boolean {
        val revision = ReglasCapturaPuesto().pendientes(
            actualizarFormato(d).copy(
                flujo = d.flujo.copy(
                    horarioConfirmado = true,
                ),
            ),
        )
        if (revision.any { it.campo == "JORNADA" }) {
            return false
        }
        // Validation errors are matched by substrings of their messages, so rewording those
        // messages changes which errors block this step.
        val errores = ReglasCapturaPuesto().validarBorrador(actualizarFormato(d))
        return errores.none {
            it.contains("jornada") || it.contains("horario") || it.contains("minutos")
        }
    }

    /**
     * The step's own field must not be pending on the migrated draft. Salary steps are also
     * blocked by errors mentioning "salario" or "salarial", and education steps by errors
     * mentioning "academico". Other steps only need the field answered.
     */
    private fun camposCompletos(paso: String, d: CapturaPuesto): Boolean {
        val pendientes = ReglasCapturaPuesto().pendientes(actualizarFormato(d))
        if (pendientes.any { it.campo == paso }) return false
        val errores = ReglasCapturaPuesto().validarBorrador(d)
        return errores.none {
            (paso.startsWith("SALARIO") && it.contains("salario")) ||
                (paso.startsWith("SALARIO") && it.contains("salarial")) ||
                (paso.startsWith("FORMACION") && it.contains("academico"))
        }
    }
}
