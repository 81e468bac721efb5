/*
 * Decides whether a stored session can be reused. An unexpired token is returned as is, and an
 * expired one is refreshed and saved. Otherwise the store is cleared and login is required.
 */
package ai.nordaza.application

import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.TokenRefresher

class RestoreSession(
    private val repository: SessionRepository,
    private val tokenRefresher: TokenRefresher
) {
    fun invoke(nowEpochSeconds: Long): RestoreSessionResult {
        val snapshot = repository.load() ?: return RestoreSessionResult.LoginRequired
        // The check is strictly greater, so a token expiring exactly now counts as expired: with
        // expiresAt 100 and now 100, the code goes on to refresh.
        if (snapshot.session.tokens.expiresAtEpochSeconds > nowEpochSeconds) {
            return RestoreSessionResult.Restored(snapshot)
        }
        val refreshToken = snapshot.session.tokens.refreshToken
        if (refreshToken != null) {
            val refreshed = tokenRefresher.refresh(refreshToken)
            if (refreshed != null) {
                val refreshedSnapshot = snapshot.copy(session = refreshed)
                // Only the session field is replaced, and the new snapshot is saved before it is
                // returned.
                repository.save(refreshedSnapshot)
                return RestoreSessionResult.Restored(refreshedSnapshot)
            }
        }
        // Reached when there is no refresh token or the refresher returned null.
        repository.clear()
        return RestoreSessionResult.LoginRequired
    }
}
