/*
 * Pairs an OrganizationProfile with the list of strings held in paises.
 */
package ai.nordaza.data

import ai.nordaza.domain.OrganizationProfile

data class PerfilOrganizacionConPaises(
    val perfil: OrganizationProfile,
    val paises: List<String>,
)
