/*
 * Pairs an organization with whether the user administers it, and derives the Propietario or
 * Miembro role from that flag.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.Organization

data class OrganizacionOpcion(
    val organizacion: Organization,
    val administradora: Boolean,
) {
    val rol: WorkspaceRole? get() = if (administradora) WorkspaceRole.Propietario else WorkspaceRole.Miembro
}
