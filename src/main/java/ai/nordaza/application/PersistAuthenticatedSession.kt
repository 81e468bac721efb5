/*
 * Stores an authenticated session through the repository by wrapping it in a snapshot whose second
 * value is null.
 */
package ai.nordaza.application

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot

class PersistAuthenticatedSession(private val repository: SessionRepository) {
    operator fun invoke(session: AuthenticatedSession) {
        repository.save(SessionSnapshot(session, null))
    }
}
