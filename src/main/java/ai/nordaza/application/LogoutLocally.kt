/*
 * Ends the session by clearing whatever the session repository stores.
 */
package ai.nordaza.application

import ai.nordaza.domain.SessionRepository

class LogoutLocally(private val repository: SessionRepository) {
    operator fun invoke() {
        repository.clear()
    }
}
