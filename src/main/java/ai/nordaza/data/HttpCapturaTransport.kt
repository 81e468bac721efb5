/*
 * Sends authenticated JSON requests to capture routes scoped by an organization and a puesto, and
 * returns the response body as text. request checks both ids, takes a bearer token from the
 * supplied provider and resolves the URL against apiBase. It then sets timeouts and headers,
 * writes a UTF-8 body if one is given, and reads the success or error stream. A non-2xx status
 * raises CapturaHttpException with the status and body, and the connection is disconnected on
 * every path.
 */
package ai.nordaza.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

internal class HttpCapturaTransport(
    private val accessToken: () -> String,
    private val apiBase: URI = URI("https://api.service.example"),
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun request(
        method: String,
        organizationId: String,
        puestoId: String,
        suffix: String = "",
        body: String? = null,
    ): String {
        // Ids may hold only letters, digits, underscores and hyphens, so they cannot add path
        // segments or query text; any other id throws IllegalArgumentException.
        require(organizationId.matches(Regex("[A-Za-z0-9_-]+")))
        require(puestoId.matches(Regex("[A-Za-z0-9_-]+")))
        // A blank token fails before any connection is opened.
        val token = accessToken().takeIf(String::isNotBlank) ?: error("session_required")
        // The path is absolute, so it replaces any path in apiBase; suffix is appended unchecked
        // and may carry a query string.
        val url = apiBase.resolve(
            "/api/h04/organizaciones/$organizationId/puestos/$puestoId/captura$suffix",
        ).toURL()
        val connection = connectionFactory(url)
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // These routes get a longer read timeout; the query string is ignored.
            connection.readTimeout = if (
                suffix.substringBefore('?') in setOf(
                    "/asistente",
                    "/conversacion",
                    "/importar-pdf",
                    "/importar-documento",
                    "/hero-image/candidatos",
                )
            ) 65_000 else 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            body?.let { raw ->
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(raw.toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            // A missing error stream yields an empty body rather than null.
            val content = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { reader -> reader.readText() }
                .orEmpty()
            if (status !in 200..299) throw CapturaHttpException(status, content)
            content
        } finally {
            connection.disconnect()
        }
    }
}
