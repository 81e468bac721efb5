/*
 * Immutable follow-up state for a process's interviews: schedule, tracking data, pending request,
 * a default schedule draft and a session report loaded separately.
 */
package ai.nordaza.mobile

data class EstadoSeguimiento(
  val procesoId: String,
  val cargando: Boolean = true,
  val agenda: AgendaEntrevistas? = null,
  val seguimiento: SeguimientoEntrevistas? = null,
  val error: String? = null,
  val pendiente: SolicitudSeguimiento? = null,
  val reagendar: String? = null,
  val borrador: BorradorAgenda = BorradorAgenda(),
  val reporte: SesionEntrevista? = null,
  val cargandoReporte: Boolean = false,
)
