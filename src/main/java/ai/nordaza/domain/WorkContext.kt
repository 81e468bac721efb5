/*
 * Data class holding one OrganizationId; instances compare and hash by that id.
 */
package ai.nordaza.domain

data class WorkContext(
    val organizationId: OrganizationId,
)
