/*
 * Carries a versioned snapshot of an organization's name, target activity, countries and
 * OrganizationRole.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole

data class DatosContextoOrganizacion(
    val version: Long,
    val nombre: String,
    val actividadObjetivo: String,
    val paises: List<String>,
    val rol: OrganizationRole
)
