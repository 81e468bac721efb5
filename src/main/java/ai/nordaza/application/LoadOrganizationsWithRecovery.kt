/*
 * Loads authorized organizations. When the first answer is Unauthorized, it refreshes the tokens
 * once, saves the refreshed session and loads again.
 */
package ai.nordaza.application

import ai.nordaza.domain.AuthorizedOrganizationsRepository
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.TokenRefresher

class LoadOrganizationsWithRecovery(
    private val organizations: AuthorizedOrganizationsRepository,
    private val sessions: SessionRepository,
    private val tokenRefresher: TokenRefresher,
) {
    operator fun invoke(snapshot: SessionSnapshot): OrganizationLoadAttempt {
        val first = organizations.load(snapshot.session.tokens.accessToken)
        // Any result other than Unauthorized, including failures, is returned as is with the
        // original snapshot.
        if (first != OrganizationLoadResult.Unauthorized) {
            return OrganizationLoadAttempt(snapshot, first, loginRequired = false)
        }

        // Without a refresh token, or when the refresher returns null, the first Unauthorized
        // result is kept, the session is cleared and login is required.
        val refreshToken = snapshot.session.tokens.refreshToken ?: return requireLogin(snapshot, first)
        val refreshed = tokenRefresher.refresh(refreshToken) ?: return requireLogin(snapshot, first)
        val refreshedSnapshot = snapshot.copy(session = refreshed)
        sessions.save(refreshedSnapshot)
        // The second load's result is returned even if it is Unauthorized again; there is no
        // further retry or clearing.
        return OrganizationLoadAttempt(
            snapshot = refreshedSnapshot,
            result = organizations.load(refreshed.tokens.accessToken),
            loginRequired = false,
        )
    }

    private fun requireLogin(
        snapshot: SessionSnapshot,
        result: OrganizationLoadResult,
    ): OrganizationLoadAttempt {
        sessions.clear()
        return OrganizationLoadAttempt(snapshot, result, loginRequired = true)
    }
}
