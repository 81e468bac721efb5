/*
 * Sends JSON requests under one organization's API path with a bearer token fetched for each call.
 * The session is checked before and after getting the token and again after a 2xx response. Bodies
 * are capped at 4 MiB, and non-2xx statuses raise CapturaHttpException with the body text.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

internal class OrganizacionRepository(
    private val organizationId: String,
    private val token: () -> String,
    private val vigente: () -> Boolean,
    private val api: URI = URI("https://api.company.example"),
) {
    init {
        // A non-UUID id throws IllegalArgumentException at construction, so only a UUID is ever
        // placed in the request path.
        UUID.fromString(organizationId)
    }

    fun leer(path: String): JSONObject = request("GET", path)

    fun escribir(method: String, path: String, payload: JSONObject): JSONObject =
        request(method, path, payload)

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Only absolute paths without traversal or query strings may be appended to the organization scope.
        require(path.startsWith("/") && ".." !in path && '?' !in path)
        check(vigente()) { "session_required" }
        val access = token()
        // Checked again because the session can end while the token is being obtained.
        check(vigente()) { "session_required" }
        val connection = (api.resolve("/api/organizaciones/$organizationId$path").toURL()
            .openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so a 3xx status surfaces as CapturaHttpException.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Authorization", "Bearer $access")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, and raw is then the empty string.
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = source?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    // Response bodies are capped at 4 MiB.
                    require(out.size() + n <= 4 * 1024 * 1024)
                    out.write(buffer, 0, n)
                }
                out.toString(Charsets.UTF_8.name())
            }.orEmpty()
            if (status !in 200..299) throw CapturaHttpException(status, raw)
            // Rechecked so no result is returned after the session has ended during the request.
            check(vigente()) { "session_required" }
            // JSONObject throws JSONException when a 2xx body is empty or is not a JSON object.
            return JSONObject(raw)
        } finally {
            connection.disconnect()
        }
    }
}
