package ai.nordaza.domain

/**
 * Strategy for refreshing an expired session token.
 */
interface TokenRefresher {
    /**
     * A null result means no refreshed session was produced; callers must handle it.
     */
    fun refresh(refreshToken: String): AuthenticatedSession?
}
