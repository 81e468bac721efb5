package ai.nordaza.mobile

/**
 * Defaults resolve in declaration order: zonaHorariaVacante takes zonaHoraria, which falls back to
 * the plan draft's zone, else null.
 */
data class AgendaEntrevistas(
    val procesoId: String,
    val nombrePuesto: String,
    val nombreOrganizacion: String,
    val heroImage: FotoInvitacion?,
    val totalPreseleccionados: Int,
    val plan: PlanEntrevistas?,
    val preseleccionados: List<InvitadoEntrevista>,
    /** Zona horaria del plan; por defecto la del borrador del plan, si lo hay. */
    val zonaHoraria: String? = plan?.borrador?.zonaHoraria,
    /** Zona horaria de la vacante; por defecto igual a [zonaHoraria]. */
    val zonaHorariaVacante: String? = zonaHoraria,
    val zonaHeredada: Boolean = false,
)
