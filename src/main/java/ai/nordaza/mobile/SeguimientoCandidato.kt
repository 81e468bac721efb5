package ai.nordaza.mobile

/**
 * Follow-up of one candidate's interview: its stage and state, the current reservation, the private
 * plan offered for rescheduling and the earlier appointments.
 */
data class SeguimientoCandidato(
    val aplicacionId: String,
    val version: Long,
    val estado: SituacionEntrevista,
    val etapa: EtapaEntrevista,
    val reserva: ReservaEntrevista?,
    val intento: Int,
    val planPrivado: PlanEntrevistas?,
    val invitacionPendiente: Boolean,
    val resultado: ResultadoEntrevista?,
    val actitudEntrevista: String?,
    val historial: List<HistorialCita>,
)
