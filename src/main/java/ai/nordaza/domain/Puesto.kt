/*
 * Holds one puesto: typed ids, name, master value and a version starting at 1.
 */
package ai.nordaza.domain

data class Puesto(
    val id: PuestoId,
    val organizationId: OrganizationId,
    val name: String,
    val masterValue: String,
    val version: Int = 1,
)
