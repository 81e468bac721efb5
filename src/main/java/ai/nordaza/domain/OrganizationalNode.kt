/*
 * One organizational node, tied to its organization by id.
 */
package ai.nordaza.domain

public data class OrganizationalNode(
    val id: OrganizationalNodeId,
    val organizationId: OrganizationId,
    val type: OrganizationalNodeType,
    val name: String,
)
