/*
 * Links a position to its organization and puesto; reportsTo defaults to null.
 */
package ai.nordaza.domain

data class Position(
    val id: PositionId,
    val organizationId: OrganizationId,
    val puestoId: PuestoId,
    val reportsTo: PositionId? = null
)
