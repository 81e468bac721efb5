/*
 * Lists the active organizations the session can choose and creates new ones through the
 * organizations API. `listar` and `crear` both call `request`, which checks the token, resolves
 * the path under `/api/organizaciones`, opens the connection through `connectionFactory` and
 * returns the raw body text, or throws `CapturaHttpException` for a non-2xx status. The callers
 * then parse that text and validate ids, roles and the active flag. `connectionFactory` lets a
 * caller supply its own `HttpURLConnection` for each URL.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationRole
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HttpOrganizacionSelectorRepository(
    private val token: () -> String,
    private val apiBase: URI = URI("https://api.staffing.example"),
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) : OrganizacionSelectorRepository {
    // Entries whose `estado` is not `ACTIVO` are dropped. A missing `estado`, `organizacionId` or
    // `nombreOrganizacion`, a non-UUID id or an unknown role fails the whole list. Duplicate ids
    // keep only the first occurrence.
    override fun listar(): List<OrganizacionOpcion> {
        val values = JSONArray(request("GET", "/mis-organizaciones"))
        return (0 until values.length())
            .map(values::getJSONObject)
            .filter { it.getString("estado") == "ACTIVO" }
            .map { value ->
                val id = value.getString("organizacionId")
                // Rejects organization ids that are not UUIDs
                UUID.fromString(id)
                // `rolAcceso` wins when present, and `rol` is used only if it is absent. For
                // example, {"rol":"VIEWER"} maps to OBSERVADOR. A present but unknown `rolAcceso`
                // throws without trying `rol`.
                val role = when (value.optString("rolAcceso", value.optString("rol"))) {
                    "OWNER", "ADMIN" -> OrganizationRole.OWNER
                    "GESTOR", "EMPLEADO" -> OrganizationRole.GESTOR
                    "OBSERVADOR", "VIEWER" -> OrganizationRole.OBSERVADOR
                    else -> error("organization_role_invalid")
                }
                // `administradora` is true only for OWNER, which also covers ADMIN input.
                OrganizacionOpcion(
                    organizacion = Organization(
                        id = OrganizationId(id),
                        name = value.getString("nombreOrganizacion"),
                        role = role,
                    ),
                    administradora = role == OrganizationRole.OWNER,
                )
            }.distinctBy { it.organizacion.id }
    }

    // The reply must carry a UUID `id`, `activa` set to true and a non-blank `nombre`. Otherwise
    // this throws before any `Organization` is returned.
    override fun crear(nombre: String): Organization {
        val value = JSONObject(
            request(
                "POST",
                "/crear",
                JSONObject().put("nombreEmpresa", nombre),
            ),
        )
        val id = value.getString("id")
        UUID.fromString(id)
        check(value.getBoolean("activa")) { "organization_creation_inactive" }
        return Organization(
            id = OrganizationId(id),
            name = value.getString("nombre").also { check(it.isNotBlank()) },
        )
    }

    private fun request(method: String, suffix: String, body: JSONObject? = null): String {
        // The token is checked before `connectionFactory` is called, so a blank session never
        // opens a connection.
        val bearer = token().ifBlank { error("h03_session_required") }
        val endpoint = apiBase.resolve("/api/organizaciones$suffix").toURL()
        val connection = connectionFactory(endpoint)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                // Content-Type is set only when a body is written, so GET requests carry no
                // Content-Type header.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A null error stream gives an empty body in the exception.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw CapturaHttpException(status, text)
            return text
        } finally {
            connection.disconnect()
        }
    }
}
