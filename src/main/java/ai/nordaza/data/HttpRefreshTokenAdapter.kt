package ai.nordaza.data

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.SessionTokens
import ai.nordaza.domain.TokenRefresher
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Refreshes the session of one subject with the refresh_token grant at the token endpoint. Any
 * refusal or transport failure gives null, so the caller asks for a new login.
 */
class HttpRefreshTokenAdapter(
    private val subject: String,
    private val tokenEndpoint: String = PkceAuthorization.TOKEN_ENDPOINT,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : TokenRefresher {
    override fun refresh(refreshToken: String): AuthenticatedSession? = try {
        val json = postForm(
            tokenEndpoint,
            mapOf(
                "grant_type" to "refresh_token",
                "client_id" to PkceAuthorization.CLIENT_ID,
                "refresh_token" to refreshToken,
            ),
        )
        json?.let { AuthenticatedSession(subject, tokensFrom(it, refreshToken, nowEpochSeconds())) }
    } catch (error: IOException) {
        null
    } catch (error: JSONException) {
        null
    }

    companion object {
        /**
         * Posts a form to the token endpoint and returns its JSON answer, or null when the
         * endpoint refuses it.
         */
        fun postForm(endpoint: String, form: Map<String, String>): JSONObject? {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            return try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000; connection.readTimeout = 20_000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                val body = form.entries.joinToString("&") { (name, value) ->
                    URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
                }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                if (connection.responseCode != 200) return null
                JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Reads a token answer; a refresh answer without a new refresh token keeps the previous one.
         */
        fun tokensFrom(json: JSONObject, previousRefreshToken: String?, now: Long) = SessionTokens(
            accessToken = json.getString("access_token"),
            refreshToken = json.optString("refresh_token").ifBlank { previousRefreshToken },
            idToken = json.optString("id_token").ifBlank { null },
            expiresAtEpochSeconds = now + json.optLong("expires_in", 300),
        )
    }
}
