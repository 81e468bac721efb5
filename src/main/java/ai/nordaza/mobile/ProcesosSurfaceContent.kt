/*
 * Connects the ProcesosSurface composable to MainActivity by turning each of the surface's
 * callbacks into a call on the activity's procesosController or on the activity itself. The
 * ProcesosState is passed straight to the surface, and this class reads none of its fields. None
 * of the lambdas captures the controller. Each one reads activity.procesosController again when it
 * runs, so a controller assigned after composition is still reached. Profile creation, opening
 * vacancies, getting employment and video preparation go to the activity's own methods rather than
 * through procesosController, so the null check on the controller does not apply to them. A caller
 * constructs the class once with an activity and state, then calls the instance from composition.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The class keeps the activity and state it was built with for its whole life, so every
 * recomposition wires the surface to that same activity. A different activity needs a new instance
 * of this class.
 */
internal class ProcesosSurfaceContent(
    private val activity: MainActivity,
    private val state: ProcesosState,
) {
    /**
     * As an operator invoke, the instance is called like a function, for example content(), and it
     * must be called from inside a composable because it calls ProcesosSurface. Each recomposition
     * builds the callback lambdas again. Whatever those lambdas reach is still looked up on the
     * activity at the moment a callback fires.
     */
    @Composable
    operator fun invoke() {
        // The remember call is keyed on activity, so the bound reference activity::crearPerfil is
        // created once and reused across recompositions. A new reference is made only when a
        // different activity instance arrives. The surface therefore receives the same function
        // object each time this code runs again.
        val crearPerfil = remember(activity) { activity::crearPerfil }
        // This uses the same keyed remember as the line above and binds activity::conseguirEmpleo.
        // The result is handed to the surface as onConseguirEmpleo, so that callback reaches the
        // activity directly even while procesosController is null.
        val obtenerPostulacion = remember(activity) { activity::conseguirEmpleo }
        // While procesosController is null, every action below does nothing.
        // puedeCompartirInvitacion then reports false, because null == true is false. Some actions
        // run their controller call inside activity.gestionar and others call it directly.
        // Moving a call into or out of that block changes whether gestionar controls when it
        // runs.
        ProcesosSurface(
            state = state,
            onFormarParte = { activity.procesosController?.elegirVacante() },
            onSeleccionarVacante = { activity.procesosController?.seleccionarVacante(it) },
            onCheckpoint = { activity.procesosController?.checkpointDias(it) },
            onLanzarPostulacion = {
                activity.gestionar { activity.procesosController?.lanzar() }
            },
            onRevisarProgreso = { activity.procesosController?.expandir(it) },
            onVerCandidatos = { activity.procesosController?.ranking(it) },
            onMercadoIndecisos = {
                activity.gestionar { activity.procesosController?.solicitarPausa(it) }
            },
            onConfirmarPausa = {
                activity.gestionar { activity.procesosController?.confirmarPausa() }
            },
            onCancelarPausa = { activity.procesosController?.cancelarPausa() },
            onReanudar = {
                activity.gestionar { activity.procesosController?.reanudar(it) }
            },
            onReintentar = { activity.procesosController?.reintentar() },
            onCargar = { activity.procesosController?.cargar() },
            onCrearPerfil = crearPerfil,
            onPersonalizarPerfil = { activity.abrirVacantes() },
            onConseguirEmpleo = obtenerPostulacion,
            onExplorarProceso = { proceso, aplicacion ->
                activity.procesosController?.explorar(proceso, aplicacion)
            },
            onSolicitarAmpliacion = {
                activity.gestionar { activity.procesosController?.solicitarAmpliacion(it) }
            },
            onConfirmarAmpliacion = {
                activity.gestionar { activity.procesosController?.ampliar() }
            },
            onCancelarAmpliacion = { activity.procesosController?.cancelarAmpliacion() },
            onEntrevista = { proceso, aplicacion, candidato ->
                activity.gestionar {
                    // The controller lookup and all three arguments sit inside the gestionar
                    // block. The controller is therefore resolved when gestionar runs the block,
                    // not when the surface first raised the callback. The proceso, aplicacion and
                    // candidato values are passed on in the same order the surface supplied them.
                    activity.procesosController?.entrevista(proceso, aplicacion, candidato)
                }
            },
            onProgramarEntrevista = { activity.procesosController?.programar(it) },
            onEditarAgenda = {
                activity.gestionar { activity.procesosController?.editarAgenda(it) }
            },
            onNuevaAgenda = {
                activity.gestionar { activity.procesosController?.mostrarEditorAgenda() }
            },
            onGuardarAgenda = {
                activity.gestionar { activity.procesosController?.guardarAgenda() }
            },
            onReintentarAgenda = {
                activity.gestionar { activity.procesosController?.reintentarAgenda() }
            },
            onVerAgenda = { activity.procesosController?.explorarAgenda(it) },
            puedeCompartirInvitacion = { proceso, candidato ->
                activity.procesosController?.puedeCompartirInvitacion(proceso, candidato) == true
            },
            onIniciarEntrevista = {
                activity.gestionar { activity.procesosController?.iniciarEntrevista(it) }
            },
            onEditarGuion = {
                activity.gestionar { activity.procesosController?.editarEntrevista(it) }
            },
            onGuardarEntrevista = { proceso, modo ->
                activity.gestionar { activity.procesosController?.guardarEntrevista(proceso, modo) }
            },
            onReintentarEntrevista = {
                activity.gestionar { activity.procesosController?.reintentarEntrevista() }
            },
            onResolverTurno = { activity.gestionar { activity.procesosController?.resolverEntrevista(it) } },
            onVerPaso = { activity.procesosController?.verPasoEntrevista(it) },
            onReabrirEntrevista = {
                activity.gestionar { activity.procesosController?.reabrirEntrevista() }
            },
            onVerResultados = { activity.procesosController?.resultados(it) },
            onReintentarResultados = { activity.procesosController?.reintentarResultados() },
            onReproducirResultado = { activity.procesosController?.entrevistaResultado(it) },
            onToggleResultadoExpandido = { activity.procesosController?.expandirResultado(it) },
            onResultadoNoParaVacante = {
                activity.gestionar { activity.procesosController?.noPresentado(it) }
            },
            onReagendarEntrevista = {
                activity.gestionar { activity.procesosController?.reagendar(it) }
            },
            onEditarReagenda = {
                activity.gestionar { activity.procesosController?.editarReagenda(it) }
            },
            onGuardarReagenda = {
                activity.gestionar { activity.procesosController?.guardarReagenda() }
            },
            onConfirmarReagendaEnviada = {
                activity.gestionar { activity.procesosController?.confirmarReagendaEnviada(it) }
            },
            onReintentarSeguimiento = { activity.procesosController?.reintentarSeguimiento() },
            onActualizarSeguimiento = { activity.procesosController?.actualizarSeguimiento() },
            onVerInforme = { activity.procesosController?.explorarInforme(it) },
            onAbrirOferta = { activity.procesosController?.ofertaContrato(it) },
            onEditarOferta = { activity.gestionar { activity.procesosController?.editarOferta(it) } },
            onGuardarOferta = { activity.gestionar { activity.procesosController?.guardarOferta() } },
            onRevisarOferta = { activity.gestionar { activity.procesosController?.revisarOferta() } },
            onGenerarOferta = { firmas, responsabilidad ->
                activity.gestionar {
                    // firmas and responsabilidad arrive together from the surface and are
                    // forwarded in that order inside the gestionar block.
                    activity.procesosController?.generarOferta(firmas, responsabilidad)
                }
            },
            onReintentarOferta = { activity.gestionar { activity.procesosController?.reintentarOferta() } },
            onResolverOferta = { activity.gestionar { activity.procesosController?.resolverOferta(it) } },
            onDescargarOferta = { proceso, abrir -> activity.procesosController?.descargarOferta(proceso, abrir) },
            onPrepararVideo = { contexto, callback ->
                activity.gestionar { activity.prepararVideo(contexto, callback) }
            },
        )
    }
}
