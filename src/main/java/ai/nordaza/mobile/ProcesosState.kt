/*
 * Holds the whole state of the process screens as one immutable value: the current screen, the
 * loading flag, loaded processes and vacancies, the selected vacancy, pending requests,
 * confirmations and dialog data, and per-process counts. Because it is a data class, a change is
 * made by building a new instance with copy.
 */
package ai.nordaza.mobile

data class ProcesosState(
    val pantalla: PantallaProcesos = PantallaProcesos.LISTA,
    val cargando: Boolean = true,
    val procesos: List<ProcesoResumen> = emptyList(),
    val vacantes: List<VacanteResumen> = emptyList(),
    val seleccionada: VacanteGuardada? = null,
    val diasHastaCheckpoint: String = "7",
    val candidatos: CandidatosProceso? = null,
    val solicitudPendiente: SolicitudProceso? = null,
    val confirmarPausa: ProcesoResumen? = null,
    val expandido: String? = null,
    val error: String? = null,
    val aviso: String? = null,
    val perfilCandidato: DetalleCandidatoProceso? = null,
    val confirmarAmpliacion: ProcesoResumen? = null,
    val entrevistaPendiente: SolicitudEntrevista? = null,
    val agendaEntrevistas: EstadoAgenda? = null,
    val entrevistaEstructurada: EstadoEntrevistaEstructurada? = null,
    val resultadosEntrevistas: EstadoResultadosEntrevistas? = null,
    val preseleccionadosPorProceso: Map<String, Int> = emptyMap(),
    val seguimientoEntrevistas: EstadoSeguimiento? = null,
    val ofertaContrato: EstadoOfertaContrato? = null,
) {
    /**
     * True while a process request or an interview request is pending. It ignores confirmation
     * dialogs such as confirmarPausa and confirmarAmpliacion.
     */
    val tieneOperacionPendiente: Boolean
        get() = solicitudPendiente != null || entrevistaPendiente != null
}
