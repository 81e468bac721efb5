/*
 * Token set where only the access token is required and expiry is given in epoch seconds.
 */
package ai.nordaza.domain

data class SessionTokens(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expiresAtEpochSeconds: Long,
)
