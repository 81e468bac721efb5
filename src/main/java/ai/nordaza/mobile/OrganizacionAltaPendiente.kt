/*
 * Holds the name of an organization whose creation is still pending.
 */
package ai.nordaza.mobile

data class OrganizacionAltaPendiente(val nombre: String)
