package ai.nordaza.domain

/** Puesto maestro de una organización, con su nombre y estado. */
data class PuestoMaestro(
    val puestoId: PuestoId,
    val organizacionId: OrganizationId,
    val nombre: String,
    val estado: PuestoMaestroEstado = PuestoMaestroEstado.BORRADOR,
)
