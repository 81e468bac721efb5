package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType

/**
 * Work modality of a vacancy. On-site and hybrid work happens at an office or branch
 * (SUCURSAL_UBICACION) with a location; remote work belongs to an area, team or business unit and
 * needs no location.
 */
enum class ModalidadTrabajo(val etiqueta: String, val requiereUbicacion: Boolean) {
    PRESENCIAL("Presencial", true),
    HIBRIDO("Híbrida", true),
    REMOTO("Remota", false);

    /** Whether a destination node of type [tipo] (an OrganizationalNodeType name) fits this modality. */
    fun acepta(tipo: String): Boolean =
        (tipo == OrganizationalNodeType.SUCURSAL_UBICACION.name) == requiereUbicacion
}
