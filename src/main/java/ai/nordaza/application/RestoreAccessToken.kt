/*
 * Returns a usable access token or throws IllegalStateException with SESSION_REQUIRED. It runs
 * RestoreSession at the injected current time and fails when login is required or the restored
 * token is blank.
 */
package ai.nordaza.application

import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.TokenRefresher

class RestoreAccessToken(
    private val repository: SessionRepository,
    private val tokenRefresher: TokenRefresher,
    private val nowEpochSeconds: () -> Long
) {
    operator fun invoke(): String {
        val restored = RestoreSession(repository, tokenRefresher).invoke(nowEpochSeconds())
        val snapshot = (restored as? RestoreSessionResult.Restored)?.snapshot ?: error(SESSION_REQUIRED)
        val token = snapshot.session.tokens.accessToken.takeIf { it.isNotBlank() }
        // A blank token clears the stored session before failing, as RestoreSession does after a
        // failed refresh.
        return token ?: run {
            repository.clear()
            error(SESSION_REQUIRED)
        }
    }

    companion object {
        const val SESSION_REQUIRED: String = "h03_session_required"
    }
}
