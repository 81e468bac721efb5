/*
 * Tests the two steps of PkceAuthorization: begin creates a pending authorization with a verifier,
 * a state and an authorization URI, and consumeCallback checks a redirect against that pending
 * authorization before returning the code with its verifier. JUnit builds a new instance of the
 * class for each test, so pending state never carries over from one test to the next.
 */
package ai.nordaza.data

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PkceAuthorizationTest {
    private val pkce = PkceAuthorization()

    /**
     * Splits the raw query on & and URL-decodes each side of the first =; a parameter with no =
     * maps to itself, because substringBefore and substringAfter return the whole string when the
     * delimiter is missing.
     */
    private fun params(uri: URI) = uri.rawQuery.split('&').associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun refused(message: String, callback: String) = assertEquals(
        message,
        assertThrows(IllegalArgumentException::class.java) { pkce.consumeCallback(URI(callback)) }.message,
    )

    @Test
    fun beginBuildsAnS256AuthorizationRequest() {
        val pending = pkce.begin()
        val query = params(pending.authorizationUri)
        // Recomputes the S256 challenge independently, as SHA-256 of the verifier bytes encoded
        // base64url without padding, and it must equal the code_challenge that was sent.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(pending.codeVerifier.toByteArray()))

        assertTrue(pending.authorizationUri.toString().startsWith(PkceAuthorization.AUTHORIZATION_ENDPOINT + "?"))
        assertEquals("S256", query["code_challenge_method"])
        assertEquals("ai.nordaza.mobile://callback", query["redirect_uri"])
        assertEquals("code", query["response_type"])
        assertEquals(pending.state, query["state"])
        assertTrue(pending.state.isNotBlank())
        assertEquals(challenge, query["code_challenge"])
    }

    @Test
    fun matchingCallbackReturnsTheCodeWithTheVerifier() {
        val pending = pkce.begin()

        val code = pkce.consumeCallback(URI("ai.nordaza.mobile://callback?code=X&state=${pending.state}"))

        assertEquals(AuthorizationCode("X", pending.codeVerifier), code)
    }

    @Test
    fun wrongStateIsRefusedAndEndsThePendingAuthorization() {
        val pending = pkce.begin()

        // A mismatched state is refused and also clears the pending authorization, so sending the
        // right state afterwards finds nothing pending.
        refused("State invalido", "ai.nordaza.mobile://callback?code=X&state=other")
        refused("No existe autorizacion pendiente", "ai.nordaza.mobile://callback?code=X&state=${pending.state}")
    }

    @Test
    fun missingCodeIsRefused() {
        val pending = pkce.begin()
        refused("Falta code", "ai.nordaza.mobile://callback?state=${pending.state}")
    }

    @Test
    fun foreignSchemeIsRefused() {
        val pending = pkce.begin()
        // A correct code and state are still refused under another scheme and host, so the
        // redirect target itself is checked, not only its parameters.
        refused("Redirect inesperado", "https://evil.example/callback?code=X&state=${pending.state}")
    }
}
