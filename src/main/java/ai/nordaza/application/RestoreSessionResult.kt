/*
 * Outcome of a restore: either login is required or a snapshot was restored.
 */
package ai.nordaza.application

import ai.nordaza.domain.SessionSnapshot

sealed interface RestoreSessionResult {
    data object LoginRequired : RestoreSessionResult

    data class Restored(val snapshot: SessionSnapshot) : RestoreSessionResult
}
