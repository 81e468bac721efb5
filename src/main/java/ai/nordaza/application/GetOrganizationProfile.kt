/*
 * Returns an organization's profile only when the caller asks for its own organization, and wraps
 * every outcome in a DomainResult instead of throwing.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile

class GetOrganizationProfile(
    private val repository: OperationsRepository,
) {
    operator fun invoke(
        requestingOrganizationId: OrganizationId,
        targetOrganizationId: OrganizationId,
    ): DomainResult<OrganizationProfile> =
        if (requestingOrganizationId != targetOrganizationId) {
            DomainResult.Rejected("cross_organization")
        } else {
            // A missing profile becomes a rejection whose reason
            // OrganizationContextCoordinator.load treats as an empty profile.
            repository.organizationProfile(targetOrganizationId)?.let { DomainResult.Success(it) }
                ?: DomainResult.Rejected("f01_profile_not_found")
        }
}
