/*
 * Holds an authorization code together with its code verifier string.
 */
package ai.nordaza.data

data class AuthorizationCode(val code: String, val codeVerifier: String)
