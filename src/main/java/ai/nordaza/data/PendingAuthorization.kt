/*
 * Holds the authorization URI, plus the state and PKCE verifier awaiting the callback.
 */
package ai.nordaza.data

import java.net.URI

data class PendingAuthorization(
    val authorizationUri: URI,
    val state: String,
    val codeVerifier: String,
)
