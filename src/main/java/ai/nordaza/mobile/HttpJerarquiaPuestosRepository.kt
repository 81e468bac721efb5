/*
 * Loads and saves the job-position hierarchy of one organization over HTTP. `cargar` and `guardar`
 * both go through `request`, which builds the path under the organization's hierarchy endpoint,
 * sends the bearer token, writes an optional JSON body and parses the reply with
 * `JerarquiaJson.grafo`. Replies outside 200–299 become `CapturaHttpException` with the status and
 * body text. A parsed graph whose `organizacionId` is not the configured `org` is rejected.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONObject

class HttpJerarquiaPuestosRepository(
    private val org: String,
    private val token: () -> String,
    private val apiBase: URI = URI("https://api.staffing.example"),
) : JerarquiaPuestosRepository {
    // Rejects organization ids that are not UUIDs
    init { UUID.fromString(org) }

    override fun cargar(): JerarquiaGrafo = request("GET")

    /**
     * `puestoId` is parsed as a UUID first, so a malformed id throws `IllegalArgumentException`
     * before any connection is opened.
     */
    override fun guardar(request: SolicitudJerarquia): JerarquiaGrafo = request(
        method = "PUT",
        suffix = "/puestos/${UUID.fromString(request.puestoId)}",
        body = JerarquiaJson.solicitud(request),
    )

    private fun request(method: String, suffix: String = "", body: JSONObject? = null): JerarquiaGrafo {
        // An absolute path in `resolve` replaces any path already in `apiBase`, keeping only its
        // scheme and authority.
        val uri = apiBase.resolve("/api/h04/organizaciones/$org/jerarquia$suffix")
        val connection = (uri.toURL().openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            // The token is read on every request, and a blank one throws `IllegalStateException`
            // before anything is sent.
            connection.setRequestProperty("Authorization", "Bearer ${token().ifBlank { error("session_required") }}")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // `errorStream` can be null, which yields an empty body.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw CapturaHttpException(status, text)
            // This is an exact string comparison against `org`, so a reply with another
            // organization id fails even with status 200.
            return JerarquiaJson.grafo(JSONObject(text)).also { grafo ->
                if (grafo.organizacionId != org) throw IllegalArgumentException("hierarchy_scope_invalid")
            }
        } finally {
            connection.disconnect()
        }
    }
}
