/*
 * Immutable snapshot of an organization context; the defaults describe an idle HOME section with
 * no profile, nodes, notice or error.
 */
package ai.nordaza.application

import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode

data class OrganizationContextState(
    val profile: OrganizationProfile? = null,
    val nodes: List<OrganizationalNode> = emptyList(),
    val busy: Boolean = false,
    val section: OrganizationSection = OrganizationSection.HOME,
    val notice: String? = null,
    val errorCause: String? = null,
    val loginRequired: Boolean = false,
)
