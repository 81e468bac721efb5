package ai.nordaza.domain

/**
 * The constructor is private, so nodes are built only inside this class.
 */
public data class OrganizationalNode private constructor(
    val id: OrganizationalNodeId,
    val organizationId: OrganizationId,
    val type: OrganizationalNodeType,
    val name: String,
)
