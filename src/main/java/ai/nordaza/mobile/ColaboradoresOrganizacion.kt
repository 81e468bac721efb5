package ai.nordaza.mobile

/**
 * The owner is held in its own fields, not as a ColaboradorOrganizacion entry.
 */
data class ColaboradoresOrganizacion(
    val version: Long,
    val propietarioNombre: String,
    val propietarioEmail: String,
    val colaboradores: List<ColaboradorOrganizacion>,
    val invitaciones: List<InvitacionOrganizacion>,
)
