/*
 * Loads the organizations a session may use by passing its access token to the repository, with no
 * retry or token refresh.
 */
package ai.nordaza.application

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.AuthorizedOrganizationsRepository
import ai.nordaza.domain.OrganizationLoadResult

class LoadAuthorizedOrganizations(
    private val repository: AuthorizedOrganizationsRepository,
) {
    operator fun invoke(session: AuthenticatedSession): OrganizationLoadResult =
        repository.load(session.tokens.accessToken)
}
