/*
 * Runs a multi-section form for describing a job position, keeping its data in memory only. Every
 * mutation builds a new immutable `DescripcionPuestoFormularioState` with `copy` and passes it to
 * `update`, which publishes it as `state` and, when a position is open, stores five of its slices
 * in per-position maps so that `abrirPara` can restore them later. The `continuarA…` methods move
 * forward through IDENTIFICACION, OBJETIVO_GENERAL, FUNCIONES_PRINCIPALES,
 * CARACTERISTICAS_SOCIODEMOGRAFICAS and PERFIL_COMPETENCIAL; the `volverA…` methods move back.
 * Invalid input is reported as a `rechazo` code or a "missing level" flag in the returned state,
 * not as an exception. The objective and function editors hold editable copies, and the domain
 * draft receives only entries that already have a required level.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.DescripcionPuestoV1Draft
import ai.nordaza.domain.FuncionPrincipalDraft
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.ObjetivoGeneralDraft
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.RangoEdad

/**
 * Coordina el borrador en memoria del formulario de descripción de puesto.
 *
 * No guarda el borrador: solo conserva el avance de la sesión por puesto.
 */
class DescripcionPuestoFormularioCoordinator(
) {
    /**
     * Draft cache per position, read by `abrirPara` and written only by `update`. Entries stay
     * after `cerrar`, so reopening a position picks up its earlier progress within the session.
     */
    private val borradores = mutableMapOf<PuestoId, DescripcionPuestoV1Draft>()
    /**
     * Editable objective, cached separately from the draft because the draft drops the objective
     * while its level is missing. Any unsaved text therefore survives a reopen.
     */
    private val objetivosFormulario = mutableMapOf<PuestoId, ObjetivoGeneralFormulario>()
    /**
     * Editable function list per position, kept in full. This includes functions without a level,
     * which the draft omits.
     */
    private val funcionesFormulario = mutableMapOf<PuestoId, List<FuncionPrincipalFormulario>>()
    private val sociodemografias = mutableMapOf<PuestoId, DescripcionPuestoSociodemografiaState>()
    private val perfilesCompetenciales = mutableMapOf<PuestoId, DescripcionPuestoPerfilCompetencialState>()

    /**
     * Single current snapshot, assigned only inside `update`. Fields outside the five cached
     * slices, such as `seccion`, `selectorAbierto`, `consultaMoneda`, `nombrePuesto` and
     * `herramientasEscritas`, are not cached and take their default values when a different
     * position is opened.
     */
    var state: DescripcionPuestoFormularioState = DescripcionPuestoFormularioState()
        private set

    /**
     * Reopening the position that is already shown returns the current state as it is, keeping the
     * section and any open edits. Switching positions builds a fresh state, so the form goes back
     * to its default section.
     */
    fun abrirPara(puesto: PuestoMaestro): DescripcionPuestoFormularioState =
        if (state.puesto == puesto.puestoId) {
            state
        } else {
            // Each slice is restored in order of preference: the cached form value first, then a
            // value rebuilt from the cached draft, then an empty default.
            val id = puesto.puestoId
            val borrador = borradores[id] ?: DescripcionPuestoV1Draft()
            update(
                DescripcionPuestoFormularioState(
                    puesto = puesto.puestoId,
                    organizacion = puesto.organizacionId,
                    nombrePuesto = DescripcionPuestoNombre(puesto.nombre),
                    borrador = borrador,
                    objetivoFormulario = objetivosFormulario[id]
                        ?: borrador.objetivo?.let { ObjetivoGeneralFormulario(it.texto, it.nivelRequerido) }
                        ?: ObjetivoGeneralFormulario(),
                    funcionesFormulario = funcionesFormulario[id]
                        ?: borrador.funciones
                            .map {
                                // Rebuilding from the draft keeps the parsed contexts but not the
                                // raw text typed for them, because `herramientasEscritas` is not
                                // restored.
                                FuncionPrincipalFormulario(
                                    descripcion = it.descripcion,
                                    orden = it.orden,
                                    contextos = it.contextos,
                                    nivelRequerido = it.nivelRequerido,
                                )
                            }
                            .ifEmpty { primeraFuncionVacia() },
                    sociodemografia = sociodemografias[id] ?: DescripcionPuestoSociodemografiaState(),
                    perfilCompetencial = perfilesCompetenciales[id] ?: DescripcionPuestoPerfilCompetencialState(),
                ),
            )
        }

    /**
     * A state with no `puesto` makes `update` skip the caches, so closing discards nothing that
     * was stored per position.
     */
    fun cerrar(): DescripcionPuestoFormularioState = update(DescripcionPuestoFormularioState())

    /**
     * The form follows the master screen: it stays open only on the DETAIL screen with a selected
     * position. A null screen, another screen or no selection closes it.
     */
    fun seguirA(pantalla: PuestoMaestroState?): DescripcionPuestoFormularioState {
        // For example, a DETAIL screen with `selected` set to position P opens P. The same screen
        // with `selected` null closes the form.
        val puesto = pantalla
            ?.takeIf { it.screen == PuestoMaestroScreen.DETAIL }
            ?.selected
        return if (puesto == null) cerrar() else abrirPara(puesto)
    }

    /**
     * Uses the same guard order as every forward step: with no position open it records a
     * rejection, and outside the expected section it returns the state unchanged.
     */
    fun continuarAlObjetivo(): DescripcionPuestoFormularioState {
        sinPuesto()?.let { return it }
        if (state.seccion != DescripcionPuestoSeccion.IDENTIFICACION) return state
        return update(
            state.copy(
                seccion = DescripcionPuestoSeccion.OBJETIVO_GENERAL,
                aviso = null,
                rechazo = null,
                ),
        )
    }

    /**
     * Backward steps check neither the open position nor the current section. They set the target
     * section directly and clear the notice and the rejection.
     */
    fun volverAIdentificacion(): DescripcionPuestoFormularioState =
        update(
            state.copy(
                seccion = DescripcionPuestoSeccion.IDENTIFICACION,
                aviso = null,
                rechazo = null,
                ),
        )

    /**
     * Like the other backward steps, this also applies when called from an unrelated section.
     */
    fun volverAlObjetivo(): DescripcionPuestoFormularioState =
        update(
            state.copy(
                seccion = DescripcionPuestoSeccion.OBJETIVO_GENERAL,
                aviso = null,
                rechazo = null,
                ),
        )

    fun continuarASociodemografia(): DescripcionPuestoFormularioState {
        sinPuesto()?.let { return it }
        if (state.seccion != DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES) return state
        // When the continue action is not shown, nothing changes. When it is shown but data is
        // incomplete, `nivelFuncionFaltanteSenalado` is flagged instead of a rejection.
        if (!state.muestraContinuar()) return state
        if (!state.puedeContinuar()) return update(state.copy(nivelFuncionFaltanteSenalado = true, aviso = null, rechazo = null))
        return update(
            state.copy(
                seccion = DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS,
                aviso = null,
                rechazo = null,
            ),
        )
    }

    /**
     * Goes back to the function list without touching its contents or the missing-level flag.
     */
    fun volverAFunciones(): DescripcionPuestoFormularioState =
        update(
            state.copy(
                seccion = DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES,
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * Unlike the function step, failing `puedeContinuarDesdeSociodemografia` gives no flag and no
     * rejection; the state simply comes back unchanged.
     */
    fun continuarAPerfilCompetencial(): DescripcionPuestoFormularioState {
        sinPuesto()?.let { return it }
        if (state.seccion != DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS) return state
        if (!state.puedeContinuarDesdeSociodemografia()) return state
        return update(
            state.copy(
                seccion = DescripcionPuestoSeccion.PERFIL_COMPETENCIAL,
                aviso = null,
                rechazo = null,
            ),
        )
    }

    /**
     * Unconditional move back from the competency profile.
     */
    fun volverASociodemografia(): DescripcionPuestoFormularioState =
        update(
            state.copy(
                seccion = DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS,
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * Delegates the change to `perfilCompetencial.cambiar`. Because the result passes through
     * `update`, it is cached for the open position; there is no section check.
     */
    fun cambiarPerfilCompetencial(
        numero: String,
        valor: Int,
    ): DescripcionPuestoFormularioState =
        update(
            state.copy(
                perfilCompetencial = state.perfilCompetencial.cambiar(numero, valor),
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * Keeps `formacionesAceptables` only if the new level still shows the training field,
     * otherwise sets it to null. The state returned by `conBorrador` is copied with the selector
     * closed and stored a second time.
     */
    fun seleccionarNivelAcademico(nivel: NivelAcademico): DescripcionPuestoFormularioState =
        update(
            conBorrador(
                state.borrador.copy(
                    nivelAcademico = nivel,
                    formacionesAceptables = state.borrador.formacionesAceptables
                        ?.takeIf { DescripcionPuestoSociodemografiaReglas.muestraFormacion(nivel) },
                ),
            ).copy(selectorAbierto = null),
        )

    /**
     * Text is ignored while the current academic level hides the training field, so hidden input
     * never reaches the draft.
     */
    fun escribirAreaFormacion(valor: String): DescripcionPuestoFormularioState {
        if (!DescripcionPuestoSociodemografiaReglas.muestraFormacion(state.borrador.nivelAcademico)) return state
        return conBorrador(state.borrador.copy(formacionesAceptables = valor))
    }

    /**
     * Rules apply in order: a cause from `causaRangoEdad` is reported as a rejection, then a range
     * outside `rangoEdadDentroDeMaqueta` is dropped silently. Only a range that passes both is
     * written.
     */
    fun cambiarRangoEdad(
        minimo: Int,
        maximo: Int,
    ): DescripcionPuestoFormularioState {
        DescripcionPuestoSociodemografiaReglas.causaRangoEdad(minimo, maximo)?.let {
            return rechazar(it)
        }
        if (!DescripcionPuestoSociodemografiaReglas.rangoEdadDentroDeMaqueta(minimo, maximo)) return state
        // When the draft has no conditions yet, an empty `CondicionesPuesto` is created. Otherwise
        // only `rangoEdad` is replaced and the other conditions are kept.
        val condiciones = state.borrador.condiciones ?: CondicionesPuesto()
        return conBorrador(
            state.borrador.copy(
                condiciones = condiciones.copy(rangoEdad = RangoEdad(minimo, maximo)),
            ),
        )
    }

    /**
     * Seeds the edit box from the stored range, or from the 18–70 default. For example, with no
     * saved range, starting to edit MINIMO shows "18".
     */
    fun iniciarEdicionEdad(extremo: RangoFormularioExtremo): DescripcionPuestoFormularioState {
        val rango = rangoEdadVigente()
        val valor = if (extremo == RangoFormularioExtremo.MINIMO) rango.minimo else rango.maximo
        return conSociodemografia(
            state.sociodemografia.copy(
                edicionEdad = RangoFormularioEdicion(
                    extremo = extremo,
                    texto = valor.toString(),
                ),
            ),
        )
    }

    fun escribirEdicionEdad(
        extremo: RangoFormularioExtremo,
        texto: String,
    ): DescripcionPuestoFormularioState {
        val edicion = state.sociodemografia.edicionEdad
        // Ignores typing when no age edit is open or when the open edit belongs to the other end
        // of the range.
        if (edicion?.extremo != extremo) return state
        return conSociodemografia(
            state.sociodemografia.copy(edicionEdad = edicion.copy(texto = texto)),
        )
    }

    /**
     * With no edit open, nothing happens. Otherwise the typed text is checked against the last
     * valid range before anything is applied.
     */
    fun confirmarEdicionEdad(): DescripcionPuestoFormularioState {
        val edicion = state.sociodemografia.edicionEdad ?: return state
        val resultado = DescripcionPuestoRangoFormulario.confirmarEdad(
            ultimoValido = rangoEdadVigente(),
            extremo = edicion.extremo,
            escrito = edicion.texto,
        )
        // Closes the edit before branching, so the rejection, accepted and unchanged paths all end
        // with no open age edit.
        update(
            state.copy(
                sociodemografia = state.sociodemografia.copy(edicionEdad = null),
            ),
        )
        resultado.rechazo?.let { return rechazar(it) }
        return if (resultado.aceptado) {
            // An accepted range still goes through `cambiarRangoEdad`, which checks the rules
            // again and may reject or drop it.
            cambiarRangoEdad(resultado.rango.minimo, resultado.rango.maximo)
        } else {
            state
        }
    }

    /**
     * Sex, currency and periodicity live in the sociodemographic state, not in the draft. Choosing
     * one closes the open selector.
     */
    fun seleccionarSexo(valor: SexoSociodemografico): DescripcionPuestoFormularioState =
        update(conSociodemografia(state.sociodemografia.copy(sexo = valor)).copy(selectorAbierto = null))

    /**
     * Choosing a currency also clears the search text, so the next time the list opens it is
     * unfiltered.
     */
    fun seleccionarMoneda(valor: MonedaSociodemografica): DescripcionPuestoFormularioState =
        update(
            conSociodemografia(state.sociodemografia.copy(moneda = valor)).copy(
                selectorAbierto = null,
                consultaMoneda = "",
            ),
        )

    /**
     * The search text is held only in `state`, not per position, so switching positions resets it.
     */
    fun filtrarMoneda(consulta: String): DescripcionPuestoFormularioState =
        update(
            state.copy(
                consultaMoneda = consulta,
                aviso = null,
                rechazo = null,
            ),
        )

    fun seleccionarPeriodicidad(valor: PeriodicidadSociodemografica): DescripcionPuestoFormularioState =
        update(conSociodemografia(state.sociodemografia.copy(periodicidad = valor)).copy(selectorAbierto = null))

    /**
     * Toggles the selector: picking the one already open closes it, and picking another one
     * replaces it. Any toggle of MONEDA, whether opening or closing, clears the search text; other
     * selectors keep it.
     */
    fun alternarSelector(selector: DescripcionPuestoSelectorUnico): DescripcionPuestoFormularioState =
        update(
            state.copy(
                selectorAbierto = selector.takeIf { it != state.selectorAbierto },
                consultaMoneda = if (selector == DescripcionPuestoSelectorUnico.MONEDA) "" else state.consultaMoneda,
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * A valid amount is shown without trailing zeros and without exponent notation, so 1500.00
     * appears as "1500". With no valid amount, the last incomplete text is shown instead.
     */
    fun iniciarEdicionSalario(extremo: RangoFormularioExtremo): DescripcionPuestoFormularioState {
        val campo = state.sociodemografia.salario.campo(extremo)
        val texto = campo.valor?.stripTrailingZeros()?.toPlainString() ?: campo.textoIncompleto
        return conSociodemografia(
            state.sociodemografia.copy(
                edicionSalario = RangoFormularioEdicion(extremo = extremo, texto = texto),
            ),
        )
    }

    fun escribirEdicionSalario(
        extremo: RangoFormularioExtremo,
        texto: String,
    ): DescripcionPuestoFormularioState {
        val edicion = state.sociodemografia.edicionSalario
        // As with age, text is accepted only for the end of the range whose edit is currently
        // open.
        if (edicion?.extremo != extremo) return state
        return conSociodemografia(
            state.sociodemografia.copy(edicionSalario = edicion.copy(texto = texto)),
        )
    }

    /**
     * Unlike age, the salary returned by `DescripcionPuestoSalarioFormulario.confirmar` is stored
     * even when there is a rejection. The edit is closed first, and any rejection is then recorded
     * on top.
     */
    fun confirmarEdicionSalario(): DescripcionPuestoFormularioState {
        val edicion = state.sociodemografia.edicionSalario ?: return state
        val resultado = DescripcionPuestoSalarioFormulario.confirmar(
            ultimoValido = state.sociodemografia.salario,
            extremo = edicion.extremo,
            escrito = edicion.texto,
        )
        update(
            state.copy(
                sociodemografia = state.sociodemografia.copy(
                    salario = resultado.salario,
                    edicionSalario = null,
                ),
            ),
        )
        resultado.rechazo?.let { return rechazar(it) }
        return state
    }

    // Sin rango guardado se parte de 18 a 70 años.
    private fun rangoEdadVigente(): RangoEntero =
        state.borrador.condiciones?.rangoEdad?.let { RangoEntero(it.minima, it.maxima) }
            ?: RangoEntero(18, 70)

    /**
     * Changes only the displayed name and leaves `aviso` and `rechazo` as they are. The name is
     * not cached, so opening another position resets it to that position's master name.
     */
    fun escribirNombrePuesto(nombre: String): DescripcionPuestoFormularioState =
        update(state.copy(nombrePuesto = state.nombrePuesto.copy(valor = nombre)))

    /**
     * Null clears the responsibility level. A non-null level must exist in
     * `EscalaResponsabilidad`, otherwise it is rejected. A valid choice also closes the selector.
     */
    fun seleccionarResponsabilidad(nivel: Int?): DescripcionPuestoFormularioState {
        if (nivel != null && EscalaResponsabilidad.opcion(nivel) == null) {
            return rechazar("accountability_out_of_range")
        }
        return update(conBorrador(state.borrador.copy(accountability = nivel)).copy(selectorAbierto = null))
    }

    fun continuarAFunciones(): DescripcionPuestoFormularioState {
        sinPuesto()?.let { return it }
        if (state.seccion != DescripcionPuestoSeccion.OBJETIVO_GENERAL) return state
        val objetivo = state.objetivoFormulario
        // Blank text is a rejection. A missing level only flags `nivelObjetivoFaltanteSenalado`.
        if (objetivo.texto.isBlank()) return rechazar("objective_blank")
        if (objetivo.nivelRequerido == null) return update(state.copy(nivelObjetivoFaltanteSenalado = true, aviso = null, rechazo = null))
        // Moving forward sets a notice that the objective stays only in the draft.
        return update(
            state.copy(
                seccion = DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES,
                aviso = "Pendiente de desarrollo: el objetivo general queda en el borrador y todavía no se guarda.",
                rechazo = null,
                ),
        )
    }

    /**
     * Text is accepted without checks. `conObjetivoFormulario` copies it into the draft only once
     * a level is set.
     */
    fun escribirObjetivo(texto: String): DescripcionPuestoFormularioState =
        conObjetivoFormulario(state.objetivoFormulario.copy(texto = texto))

    /**
     * A level outside `DescripcionPuestoReglas.admiteNivel` is rejected and the form keeps its
     * earlier level.
     */
    fun nivelDelObjetivo(nivel: Int): DescripcionPuestoFormularioState {
        if (!DescripcionPuestoReglas.admiteNivel(nivel)) return rechazar("objective_level_out_of_range")
        return conObjetivoFormulario(state.objetivoFormulario.copy(nivelRequerido = nivel))
    }

    /**
     * Checks run in order: any function without a level raises the missing-level flag, then
     * `rechazoAlAgregarOtraFuncion` may refuse because of the count. A new function gets the next
     * number; with two functions it gets orden 3.
     */
    fun agregarFuncion(): DescripcionPuestoFormularioState {
        val actuales = state.funcionesFormulario
        if (actuales.any { it.nivelRequerido == null }) {
            return update(state.copy(nivelFuncionFaltanteSenalado = true, aviso = null, rechazo = null))
        }
        DescripcionPuestoReglas.rechazoAlAgregarOtraFuncion(actuales.size)?.let {
            return rechazar(it)
        }
        return conFuncionesFormulario(actuales + FuncionPrincipalFormulario(orden = actuales.size + 1))
    }

    /**
     * An unknown `orden` is rejected inside `cambiarFuncionFormulario`.
     */
    fun escribirFuncion(
        orden: Int,
        descripcion: String,
    ): DescripcionPuestoFormularioState = cambiarFuncionFormulario(orden) {
        it.copy(descripcion = descripcion)
    }

    fun nivelDeFuncion(
        orden: Int,
        nivel: Int,
    ): DescripcionPuestoFormularioState {
        if (!DescripcionPuestoReglas.admiteNivel(nivel)) return rechazar("function_level_out_of_range")
        return cambiarFuncionFormulario(orden) { it.copy(nivelRequerido = nivel) }
    }

    /**
     * Stores both the parsed list and the raw text, keyed by `orden`, so the field shows exactly
     * what was typed. For example, "Excel; ; SAP " is stored as ["Excel", "SAP"].
     */
    fun contextosDeFuncion(
        orden: Int,
        escrito: String,
    ): DescripcionPuestoFormularioState {
        if (state.funcionesFormulario.none { it.orden == orden }) {
            return rechazar("function_order_out_of_range")
        }
        val funciones = state.funcionesFormulario.map {
            if (it.orden == orden) it.copy(contextos = contextosDe(escrito)) else it
        }
        return conFuncionesFormulario(
            funciones = funciones,
            escritos = state.herramientasEscritas + (orden to escrito),
        )
    }

    /**
     * The last remaining function cannot be removed; the call returns the state unchanged without
     * a rejection. The others are renumbered, so removing 2 out of 1, 2, 3 leaves 1, 2.
     */
    fun quitarFuncion(orden: Int): DescripcionPuestoFormularioState {
        if (state.funcionesFormulario.none { it.orden == orden }) {
            return rechazar("function_order_out_of_range")
        }
        if (state.funcionesFormulario.size == 1) return state
        return conFuncionesFormulario(state.funcionesFormulario.filterNot { it.orden == orden })
    }

    /**
     * Checks the draft with `causaDeRechazo`. On success it only sets a notice; nothing is
     * persisted here.
     */
    fun guardar(): DescripcionPuestoFormularioState {
        sinPuesto()?.let { return it }
        DescripcionPuestoReglas.causaDeRechazo(state.borrador)?.let {
            return rechazar(it)
        }
        return update(
            state.copy(
                aviso = "Pendiente de desarrollo",
                rechazo = null,
            ),
        )
    }

    /**
     * Returns a state that already carries the rejection, for callers to return early, or null to
     * let them continue.
     */
    private fun sinPuesto(): DescripcionPuestoFormularioState? =
        if (state.puesto == null) rechazar("puesto_master_not_found") else null

    /**
     * Applies `cambio` only to the function with the given `orden`, and rejects the call when no
     * function has that number.
     */
    private fun cambiarFuncionFormulario(
        orden: Int,
        cambio: (FuncionPrincipalFormulario) -> FuncionPrincipalFormulario,
    ): DescripcionPuestoFormularioState {
        if (state.funcionesFormulario.none { it.orden == orden }) {
            return rechazar("function_order_out_of_range")
        }
        return conFuncionesFormulario(
            state.funcionesFormulario.map {
                if (it.orden == orden) cambio(it) else it
            },
        )
    }

    /**
     * Shared write path for the function list. It renumbers functions 1..n in list order, moves
     * the raw context texts to the new numbers, rebuilds the draft functions and clears the
     * missing-level flag.
     */
    private fun conFuncionesFormulario(
        funciones: List<FuncionPrincipalFormulario>,
        escritos: Map<Int, String> = state.herramientasEscritas,
    ): DescripcionPuestoFormularioState {
        val renumeradas = funciones.mapIndexed { indice, funcion ->
            funcion.copy(orden = indice + 1)
        }
        // Keys are read from the old numbers in `funciones`, before renumbering. For example,
        // orden 1 and 3 with {3: "SAP"} become 1 and 2 with {2: "SAP"}. Texts of removed functions
        // are dropped.
        val escritosRenumerados = funciones.mapIndexedNotNull { indice, funcion ->
            escritos[funcion.orden]?.let { (indice + 1) to it }
        }.toMap()
        // Functions without a level are left out of the draft, so the draft can hold fewer
        // functions than the form shows.
        return update(
            state.copy(
                borrador = state.borrador.copy(
                    funciones = renumeradas.mapNotNull { funcion ->
                        val nivelRequerido = funcion.nivelRequerido
                            ?: return@mapNotNull null
                        FuncionPrincipalDraft(
                            descripcion = funcion.descripcion,
                            orden = funcion.orden,
                            contextos = funcion.contextos,
                            nivelRequerido = nivelRequerido,
                        )
                    },
                ),
                funcionesFormulario = renumeradas,
                herramientasEscritas = escritosRenumerados,
                nivelFuncionFaltanteSenalado = false,
                aviso = null,
                rechazo = null,
            ),
        )
    }

    /**
     * The draft objective stays null until a level is set, so text alone never reaches the draft.
     * The missing-level flag is cleared on every edit.
     */
    private fun conObjetivoFormulario(objetivo: ObjetivoGeneralFormulario): DescripcionPuestoFormularioState =
        update(
            state.copy(
                borrador = state.borrador.copy(
                    objetivo = objetivo.nivelRequerido?.let { nivel ->
                        ObjetivoGeneralDraft(objetivo.texto, nivel)
                    },
                ),
                objetivoFormulario = objetivo,
                nivelObjetivoFaltanteSenalado = false,
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * Splits on semicolons and drops blank pieces, so an empty string gives an empty list.
     */
    private fun contextosDe(escrito: String): List<String> =
        escrito
            .split(";")
            .map(String::trim)
            .filter(String::isNotEmpty)

    /**
     * Replaces the draft and clears the notice and the rejection. The `escritos` default keeps the
     * current raw context texts.
     */
    private fun conBorrador(
        borrador: DescripcionPuestoV1Draft,
        escritos: Map<Int, String> = state.herramientasEscritas,
    ): DescripcionPuestoFormularioState =
        update(
            state.copy(
                borrador = borrador,
                herramientasEscritas = escritos,
                aviso = null,
                rechazo = null,
            ),
        )

    /**
     * Keeps all data and records the cause code, clearing any notice so that only the rejection is
     * shown.
     */
    private fun rechazar(causa: String): DescripcionPuestoFormularioState =
        update(
            state.copy(
                aviso = null,
                rechazo = causa,
            ),
        )

    /**
     * Replaces the sociodemographic slice; through `update` it is also cached for the open
     * position.
     */
    private fun conSociodemografia(
        valor: DescripcionPuestoSociodemografiaState,
    ): DescripcionPuestoFormularioState =
        update(state.copy(sociodemografia = valor, aviso = null, rechazo = null))

    /**
     * The only place where `state` is assigned. The caches are written only when a position is
     * open, so a closed form never overwrites stored progress.
     */
    private fun update(value: DescripcionPuestoFormularioState): DescripcionPuestoFormularioState {
        val puestoId = value.puesto
        if (puestoId != null) {
            borradores[puestoId] = value.borrador
            objetivosFormulario[puestoId] = value.objetivoFormulario
            funcionesFormulario[puestoId] = value.funcionesFormulario
            sociodemografias[puestoId] = value.sociodemografia
            perfilesCompetenciales[puestoId] = value.perfilCompetencial
        }
        state = value
        return value
    }
}
