package ai.nordaza.mobile

/**
 * The owner is held in its own fields, not as a ColaboradorOrganizacion1039 entry.
 */
data class ColaboradoresOrganizacion1039(
    val version: Long,
    val propietarioNombre: String,
    val propietarioEmail: String,
    val colaboradores: List<ColaboradorOrganizacion1039>,
    val invitaciones: List<InvitacionOrganizacion1039>,
)
