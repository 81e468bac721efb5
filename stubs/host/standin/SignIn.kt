// Stand-in for the OIDC sign-in service at auth.company.example (realm main-realm): the login
// page approves at once for the person signed in to the "browser", codes and tokens are issued
// and checked in memory (PKCE S256, redirect URI, client), and the ID token carries the person's
// name and e-mail.
package standin

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

/**
 * Registers the authorize, token and logout routes on the given server when it is built, and keeps
 * issued codes and tokens in memory. An authorization code comes back only in the redirect, and
 * the token route swaps it once for an access token, a refresh token and an ID token. A refresh
 * token is also used once and gives a fresh pair. Logout drops every token of the subject named in
 * the hint.
 */
class SignIn(private val server: StandInServer) {
    class Person(val subject: String, val name: String, val email: String)

    private class Code(val person: Person, val challenge: String, val redirect: String, val clientId: String)
    private class Access(val subject: String, val expiresAt: Long)

    private val random = SecureRandom()
    private val codes = HashMap<String, Code>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>()

    val people = linkedMapOf(
        "sub-ana" to Person("sub-ana", "Ana Pérez", "ana.perez@empresa.example"),
        "sub-luis" to Person("sub-luis", "Luis Gómez", "luis.gomez@empresa.example"),
    )

    /** Who the browser is signed in as; the login page approves this person. */
    var browserPerson: Person = people.getValue("sub-ana")

    /** Whether the login page approves; when false it answers access_denied. */
    var approves = true

    /** Lifetime given to new access tokens. */
    var accessTokenSeconds = 3600L

    /** Every access token issued so far stops being accepted (refresh tokens still work). */
    fun expireAccessTokens() = synchronized(server) { accessTokens.clear() }

    /** Every token and code issued so far stops being accepted. */
    fun revokeAll() = synchronized(server) {
        accessTokens.clear()
        refreshTokens.clear()
        codes.clear()
    }

    fun subjectOf(token: String?): String? = synchronized(server) {
        val access = accessTokens[token ?: return null] ?: return null
        access.subject.takeIf { access.expiresAt > now() }
    }

    fun person(subject: String): Person = people.getValue(subject)

    init {
        server.route("GET", "$REALM/protocol/openid-connect/auth") { call -> authorize(call.query) }
        server.route("POST", "$REALM/protocol/openid-connect/token") { call -> token(call.form()) }
        server.route("GET", "$REALM/protocol/openid-connect/logout") { call -> logout(call.query) }
    }

    private fun authorize(query: Map<String, String>): StandInServer.Answer {
        val redirect = query["redirect_uri"].orEmpty()
        require(query["client_id"] == CLIENT_ID) { "unknown_client" }
        require(redirect == REDIRECT_URI) { "invalid_redirect_uri" }
        require(query["response_type"] == "code") { "unsupported_response_type" }
        require(query["code_challenge_method"] == "S256" && !query["code_challenge"].isNullOrBlank()) { "pkce_required" }
        val state = requireNotNull(query["state"]) { "state_required" }
        if (!approves) {
            return StandInServer.Answer(302, ByteArray(0), headers = mapOf("Location" to "$redirect?error=access_denied&state=$state"))
        }
        val code = token()
        codes[code] = Code(browserPerson, query.getValue("code_challenge"), redirect, CLIENT_ID)
        return StandInServer.Answer(302, ByteArray(0), headers = mapOf("Location" to "$redirect?code=$code&state=$state"))
    }

    private fun token(form: Map<String, String>): StandInServer.Answer {
        val person = when (form["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(form["code"].orEmpty()) ?: return invalidGrant()
                val verifier = form["code_verifier"].orEmpty()
                val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (challenge != code.challenge || form["redirect_uri"] != code.redirect || form["client_id"] != code.clientId) {
                    return invalidGrant()
                }
                code.person
            }
            "refresh_token" -> person(refreshTokens.remove(form["refresh_token"].orEmpty()) ?: return invalidGrant())
            else -> return StandInServer.json(400, JSONObject().put("error", "unsupported_grant_type"))
        }
        val access = token()
        val refresh = token()
        accessTokens[access] = Access(person.subject, now() + accessTokenSeconds)
        refreshTokens[refresh] = person.subject
        return StandInServer.ok(
            JSONObject()
                .put("access_token", access)
                .put("refresh_token", refresh)
                .put("id_token", idToken(person))
                .put("token_type", "Bearer")
                .put("expires_in", accessTokenSeconds),
        )
    }

    private fun logout(query: Map<String, String>): StandInServer.Answer {
        query["id_token_hint"]?.let { hint ->
            val subject = JSONObject(String(Base64.getUrlDecoder().decode(hint.split('.')[1]))).getString("sub")
            refreshTokens.values.removeAll { it == subject }
            accessTokens.values.removeAll { it.subject == subject }
        }
        return StandInServer.Answer(302, ByteArray(0), headers = mapOf("Location" to query["post_logout_redirect_uri"].orEmpty()))
    }

    private fun idToken(person: Person): String {
        // The ID token is unsigned ("alg" none and an empty signature part), whereas a real OIDC
        // provider signs it.
        val header = base64Url("""{"alg":"none","typ":"JWT"}""".toByteArray())
        // No nonce claim is set even when the authorize request sends one, unlike OIDC, which puts
        // that nonce into the ID token.
        val claims = JSONObject()
            .put("iss", ISSUER)
            .put("aud", CLIENT_ID)
            .put("sub", person.subject)
            .put("name", person.name)
            .put("email", person.email)
            .put("iat", now())
            .put("exp", now() + accessTokenSeconds)
        return "$header.${base64Url(claims.toString().toByteArray())}."
    }

    private fun invalidGrant() = StandInServer.json(400, JSONObject().put("error", "invalid_grant"))
    private fun token() = base64Url(ByteArray(24).also(random::nextBytes))
    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        const val REALM = "/realms/main-realm"
        const val ISSUER = "https://auth.company.example/realms/main-realm"
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val REDIRECT_URI = "ai.nordaza.mobile://callback"
    }
}
