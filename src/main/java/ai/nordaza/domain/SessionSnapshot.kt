/*
 * Stored session state: an authenticated session plus an optional selected organization id and
 * name.
 */
package ai.nordaza.domain

data class SessionSnapshot(
    val session: AuthenticatedSession,
    val selectedOrganizationId: OrganizationId?,
    val selectedOrganizationName: String? = null,
)
