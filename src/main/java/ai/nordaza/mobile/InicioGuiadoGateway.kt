/*
 * Abstracts creating, saving and loading organization profiles for the guide. Only crear, guardar
 * and perfil have no body; the country-aware and logo members default to them or to fixed values.
 */
package ai.nordaza.mobile

import ai.nordaza.data.PerfilOrganizacionConPaises
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile

interface InicioGuiadoGateway {
    fun crear(requestId: String, profile: OrganizationProfile): Organization

    fun crearConPaises(requestId: String, value: PerfilOrganizacionConPaises): Organization =
        crear(requestId, value.perfil)

    /**
     * By default actividadObjetivo is ignored and the call goes to the two-argument overload.
     */
    fun crearConPaises(
        requestId: String,
        value: PerfilOrganizacionConPaises,
        actividadObjetivo: String?,
    ): Organization = crearConPaises(requestId, value)

    fun guardar(organizationId: OrganizationId, profile: OrganizationProfile)

    fun guardarConPaises(organizationId: OrganizationId, value: PerfilOrganizacionConPaises) =
        guardar(organizationId, value.perfil)

    fun perfil(organizationId: OrganizationId): OrganizationProfile?

    fun perfilConPaises(organizationId: OrganizationId): PerfilOrganizacionConPaises? =
        perfil(organizationId)?.let {
            // Here the country list comes only from the profile's own country, when it is
            // non-blank.
            PerfilOrganizacionConPaises(it, InicioGuiado.paises(it, emptyList()))
        }

    /**
     * Reports no logo unless an implementation overrides it.
     */
    fun tieneLogo(organizationId: OrganizationId): Boolean = false
}
