package ai.nordaza.mobile

/**
 * Holds only the requested name; it is the sole field persisted.
 */
internal data class OrganizacionAltaPendiente(val nombre: String)
