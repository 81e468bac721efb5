/*
 * Creates an organization with one POST to the inicio endpoint and parses the returned
 * organization. The three crear overloads differ only in how JsonWire builds the body from the
 * profile and optional target activity. Each passes that body to crearJson, which checks the
 * request id and token, sends the body and turns failures into IllegalStateException messages.
 */
package ai.nordaza.data

import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationProfile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

internal class HttpInicioOrganizacionRepository(
    private val accessToken: () -> String,
    private val apiBase: URI = URI("https://api.service.example"),
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun crear(requestId: String, profile: OrganizationProfile): Organization {
        return crearJson(requestId, JsonWire.inicioOrganizacion(requestId, profile))
    }

    fun crear(requestId: String, profile: PerfilOrganizacionConPaises): Organization =
        crearJson(requestId, JsonWire.inicioOrganizacion(requestId, profile))

    fun crear(
        requestId: String,
        profile: PerfilOrganizacionConPaises,
        actividadObjetivo: String?,
    ): Organization = crearJson(
        requestId,
        JsonWire.inicioOrganizacion(requestId, profile, actividadObjetivo),
    )

    private fun crearJson(requestId: String, bodyRequest: String): Organization {
        // Rejects request ids that are not UUIDs.
        UUID.fromString(requestId)
        // A blank token fails before any connection is opened.
        val bearer = accessToken().takeIf(String::isNotBlank)
            ?: throw IllegalStateException("h03_session_required")
        val connection = connectionFactory(apiBase.resolve("/api/h03b/inicio").toURL())
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000; connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            connection.outputStream.use { it.write(bodyRequest.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only status 200 succeeds; another 2xx such as 201 is read from the input stream but
            // still throws http_status_201.
            if (status != 200) {
                val code = JsonWire.inicioCause(body)
                // A 409 whose cause is inicio_ya_completado or organization_name_in_use keeps that
                // code as the message; anything else, such as a 500, becomes http_status_500.
                throw IllegalStateException(
                    if (status == 409 && code in setOf("inicio_ya_completado", "organization_name_in_use")) requireNotNull(code)
                    else "http_status_$status",
                )
            }
            JsonWire.parseInicioOrganizacion(body)
        } finally { connection.disconnect() }
    }
}
