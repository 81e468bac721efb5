/*
 * Turns each operation of a description form coordinator into a ready-made callback for the UI.
 * Every callback forwards its arguments to one coordinator method and passes the state that method
 * returns to publicar. The coordinator owns the form state, so the callbacks keep no state of
 * their own. Each callback is created once per instance, so its identity stays stable across
 * reads.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.NivelAcademico

/**
 * By default the class makes its own coordinator and a publicar that discards every state, so
 * nothing sees the changes unless a receiver is passed in.
 */
class DescripcionPuestoAcciones(
    private val coordinator: DescripcionPuestoFormularioCoordinator =
        DescripcionPuestoFormularioCoordinator(),
    private val publicar: (DescripcionPuestoFormularioState) -> Unit = {}
) {
    // The continuar and volver callbacks move between form sections; the coordinator decides what
    // each move produces.
    val continuarAlObjetivo: () -> Unit = { publicar(coordinator.continuarAlObjetivo()) }
    val continuarAFunciones: () -> Unit = { publicar(coordinator.continuarAFunciones()) }
    val volverAIdentificacion: () -> Unit = {
        publicar(coordinator.volverAIdentificacion())
    }
    val volverAlObjetivo: () -> Unit = { publicar(coordinator.volverAlObjetivo()) }
    val continuarASociodemografia: () -> Unit = {
        publicar(coordinator.continuarASociodemografia())
    }
    val volverAFunciones: () -> Unit = { publicar(coordinator.volverAFunciones()) }
    val continuarAPerfilCompetencial: () -> Unit = {
        publicar(coordinator.continuarAPerfilCompetencial())
    }
    val volverASociodemografia: () -> Unit = {
        publicar(coordinator.volverASociodemografia())
    }
    // The id and level pass through unchanged, and any checking is left to the coordinator.
    val perfilCompetencial: (String, Int) -> Unit = { id, nivel ->
        publicar(coordinator.cambiarPerfilCompetencial(id, nivel))
    }
    val nombrePuesto: (String) -> Unit = { publicar(coordinator.escribirNombrePuesto(it)) }
    val objetivoTexto: (String) -> Unit = { publicar(coordinator.escribirObjetivo(it)) }
    val objetivoNivel: (Int) -> Unit = { publicar(coordinator.nivelDelObjetivo(it)) }
    // A null value is forwarded as is, so the coordinator receives the cleared selection.
    val responsabilidad: (Int?) -> Unit = {
        publicar(coordinator.seleccionarResponsabilidad(it))
    }
    val alternarSelector: (DescripcionPuestoSelectorUnico) -> Unit = {
        publicar(coordinator.alternarSelector(it))
    }
    val agregarFuncion: () -> Unit = { publicar(coordinator.agregarFuncion()) }
    // Callbacks for function entries take orden first to pick the entry that the coordinator
    // updates.
    val funcionTexto: (Int, String) -> Unit = { orden, texto ->
        publicar(coordinator.escribirFuncion(orden, texto))
    }
    val funcionContextos: (Int, String) -> Unit = { orden, valor ->
        publicar(coordinator.contextosDeFuncion(orden, valor))
    }
    val funcionNivel: (Int, Int) -> Unit = { orden, nivel ->
        publicar(coordinator.nivelDeFuncion(orden, nivel))
    }
    val quitarFuncion: (Int) -> Unit = { publicar(coordinator.quitarFuncion(it)) }
    val nivelAcademico: (NivelAcademico) -> Unit = {
        publicar(coordinator.seleccionarNivelAcademico(it))
    }
    val areaFormacion: (String) -> Unit = {
        publicar(coordinator.escribirAreaFormacion(it))
    }
    // rangoEdad sets both limits at once, while the three callbacks below edit one limit as text:
    // start, type, then confirm.
    val rangoEdad: (Int, Int) -> Unit = { minima, maxima ->
        publicar(coordinator.cambiarRangoEdad(minima, maxima))
    }
    val iniciarEdicionEdad: (RangoFormularioExtremo) -> Unit = {
        publicar(coordinator.iniciarEdicionEdad(it))
    }
    val escribirEdicionEdad: (RangoFormularioExtremo, String) -> Unit = { extremo, valor ->
        publicar(coordinator.escribirEdicionEdad(extremo, valor))
    }
    val confirmarEdicionEdad: () -> Unit = { publicar(coordinator.confirmarEdicionEdad()) }
    val sexo: (SexoSociodemografico) -> Unit = {
        publicar(coordinator.seleccionarSexo(it))
    }
    val moneda: (MonedaSociodemografica) -> Unit = {
        publicar(coordinator.seleccionarMoneda(it))
    }
    val monedaFiltro: (String) -> Unit = { publicar(coordinator.filtrarMoneda(it)) }
    val periodicidad: (PeriodicidadSociodemografica) -> Unit = {
        publicar(coordinator.seleccionarPeriodicidad(it))
    }
    // Salary limits follow the same start, type, confirm sequence as the age limits.
    val iniciarEdicionSalario: (RangoFormularioExtremo) -> Unit = {
        publicar(coordinator.iniciarEdicionSalario(it))
    }
    val escribirEdicionSalario: (RangoFormularioExtremo, String) -> Unit = { extremo, valor ->
        publicar(coordinator.escribirEdicionSalario(extremo, valor))
    }
    val confirmarEdicionSalario: () -> Unit = {
        publicar(coordinator.confirmarEdicionSalario())
    }
    // guardar publishes whatever state the coordinator returns, like every other callback.
    val guardar: () -> Unit = { publicar(coordinator.guardar()) }
}
