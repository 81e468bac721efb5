/*
 * Immutable data pairing a Long version number with a list of organization nodes.
 */
package ai.nordaza.mobile

data class EstructuraOrganizacion(
    val version: Long,
    val nodos: List<NodoOrganizacion>
)
