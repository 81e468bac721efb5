package ai.nordaza.mobile

import ai.nordaza.domain.Organization

/**
 * Only options with administradora set can be returned by propiaConNombre.
 */
internal data class OrganizacionOpcion(
    val organizacion: Organization,
    val administradora: Boolean,
)
