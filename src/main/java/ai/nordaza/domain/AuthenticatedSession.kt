/*
 * Data class pairing an authenticated subject with its session tokens.
 */
package ai.nordaza.domain

data class AuthenticatedSession(
    val subject: String,
    val tokens: SessionTokens,
)
