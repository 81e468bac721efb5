/*
 * Pairs an organization's id and name with a role that defaults to OWNER.
 */
package ai.nordaza.domain

data class Organization @JvmOverloads constructor(
    val id: OrganizationId,
    val name: String,
    val role: OrganizationRole = OrganizationRole.OWNER
) {
    /**
     * True for every role except OBSERVADOR.
     */
    val canManage: Boolean get() = role != OrganizationRole.OBSERVADOR
    val isOwner: Boolean get() = role == OrganizationRole.OWNER
}
