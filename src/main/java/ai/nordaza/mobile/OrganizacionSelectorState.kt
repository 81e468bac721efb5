/*
 * Immutable UI state for choosing or creating an organization, with loading and creation flags,
 * form input and messages.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.Organization

data class OrganizacionSelectorState(
    val actualId: String? = null,
    val organizaciones: List<OrganizacionOpcion> = emptyList(),
    val cargando: Boolean = false,
    val inventarioCargado: Boolean = false,
    val creando: Boolean = false,
    val formulario: Boolean = false,
    val nombre: String = "",
    val pendiente: OrganizacionAltaPendiente? = null,
    val encontrada: Organization? = null,
    val puedeReintentarAlta: Boolean = false,
    val error: String? = null,
    val aviso: String? = null
) {
    /**
     * Busy whenever a load or a creation is in progress.
     */
    val ocupada: Boolean get() = cargando || creando
}
