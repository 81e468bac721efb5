/*
 * Builds an OAuth authorization-code request with PKCE and checks the redirect that answers it.
 * begin creates a random verifier and state, derives the S256 challenge, validates the resulting
 * URI and stores it in pending. consumeCallback takes and clears pending, then returns the code
 * with its verifier. Calls must alternate between begin and consumeCallback, because only one
 * authorization may be outstanding.
 */
package ai.nordaza.data

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class PkceAuthorization(private val random: SecureRandom = SecureRandom()) {
    /**
     * Cleared at the start of consumeCallback, so a rejected callback also ends the attempt.
     */
    private var pending: PendingAuthorization? = null

    fun begin(): PendingAuthorization {
        check(pending == null) { "Ya existe una autorizacion pendiente" }
        // 64 bytes give an 86-character unpadded base64url verifier, and the 32 bytes of state
        // give 43 characters.
        val verifier = randomUrlSafe(64)
        val state = randomUrlSafe(32)
        // SHA-256 yields 32 bytes, so the challenge is always 43 characters.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)).base64Url()
        val query = listOf(
            "client_id" to CLIENT_ID,
            "response_type" to "code",
            "scope" to "openid offline_access",
            "redirect_uri" to REDIRECT_URI,
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        ).joinToString("&") { (name, value) -> "${encode(name)}=${encode(value)}" }
        val uri = URI(AUTHORIZATION_ENDPOINT + "?" + query)
        // Throws IllegalArgumentException if the query lacks the challenge or the S256 method.
        validateAuthorizationUri(uri)
        return PendingAuthorization(uri, state, verifier).also { pending = it }
    }

    fun consumeCallback(callback: URI): AuthorizationCode {
        val expected = requireNotNull(pending) { "No existe autorizacion pendiente" }
        pending = null
        require(callback.scheme == "ai.nordaza.mobile" && callback.path == "") { "Redirect inesperado" }
        // The raw query is not percent-decoded, a repeated key keeps its last value, and a key
        // without '=' maps to "".
        val params = (callback.rawQuery ?: "").split('&').filter(String::isNotBlank).associate {
            it.substringBefore('=') to it.substringAfter('=', "")
        }
        // A missing state yields null, which never matches the stored state.
        require(params["state"] == expected.state) { "State invalido" }
        val code = params["code"] ?: ""
        require(code.isNotBlank()) { "Falta code" }
        return AuthorizationCode(code, expected.codeVerifier)
    }

    private fun randomUrlSafe(bytes: Int) = ByteArray(bytes).also(random::nextBytes).base64Url()
    private fun ByteArray.base64Url() = Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    /**
     * URLEncoder turns spaces into '+', so "openid offline_access" becomes
     * openid%20offline_access.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    internal fun validateAuthorizationUri(uri: URI) {
        val params = (uri.rawQuery ?: "").split('&').filter(String::isNotBlank).associate {
            it.substringBefore('=') to it.substringAfter('=', "")
        }
        require(!(params["code_challenge"] ?: "").isBlank()) { "Falta PKCE" }
        require(params["code_challenge_method"] == "S256") { "PKCE debe usar S256" }
    }

    companion object {
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        /**
         * consumeCallback accepts redirects to this value.
         */
        const val REDIRECT_URI = "ai.nordaza.mobile://callback"
        const val AUTHORIZATION_ENDPOINT = "https://auth.company.example/realms/main-realm/protocol/openid-connect/auth"
        const val TOKEN_ENDPOINT = "https://auth.company.example/realms/main-realm/protocol/openid-connect/token"
        const val ISSUER = "https://auth.company.example/realms/main-realm"
        const val POST_LOGOUT_URI = "ai.nordaza.mobile:/logout"
        const val END_SESSION_ENDPOINT = "https://auth.company.example/realms/main-realm/protocol/openid-connect/logout"
    }
}
