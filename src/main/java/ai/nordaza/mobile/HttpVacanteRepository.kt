/*
 * Implements VacanteRepository as JSON over HTTP for a single organization. Each public method
 * builds a path suffix, sends it through request, and maps the response text into domain objects,
 * either inline or through VacanteJson and CapturaJson. Ids are checked as UUIDs before any
 * connection is opened, so a malformed id fails with IllegalArgumentException. request opens a new
 * connection on every call, reads the token each time and throws CapturaHttpException for any
 * non-2xx status.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.MonedaPais
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HttpVacanteRepository(
    private val organizationId: String,
    private val token: () -> String,
    private val apiBase: URI = URI("https://api.empresa.example"),
) : VacanteRepository {
    init {
        // Fails construction with IllegalArgumentException unless organizationId is a UUID, which
        // keeps arbitrary text out of every request path.
        UUID.fromString(organizationId)
    }

    override fun puestos(): List<PuestoParaVacante> =
        JSONArray(request("GET", "/puestos")).objects().map {
            // A missing pendientes array becomes an empty list, and revisionConfirmada is optional
            // here even though preparar reads it with getLong.
            PuestoParaVacante(
                puestoId = it.getString("puestoId"),
                nombre = it.getString("nombre"),
                revisionActual = it.getLong("revisionActual"),
                revisionConfirmada = it.longOrNull("revisionConfirmada"),
                puedeCrearVacante = it.getBoolean("puedeCrearVacante"),
                pendientes = it.optJSONArray("pendientes")?.objects()?.map { cuestion ->
                    cuestion.getString("pregunta")
                } ?: emptyList(),
            )
        }

    override fun preparar(puestoId: String): PreparacionVacante {
        UUID.fromString(puestoId)
        val raiz = JSONObject(request("GET", "/preparacion/$puestoId"))
        return PreparacionVacante(
            puestoId = raiz.getString("puestoId"),
            revisionActual = raiz.getLong("revisionActual"),
            revisionConfirmada = raiz.getLong("revisionConfirmada"),
            descripcion = CapturaJson.read(raiz.getJSONObject("descripcion")),
            nodos = VacanteJson.nodos(raiz.getJSONArray("nodos")),
            paises = raiz.optJSONArray("paises")?.strings()
                ?: MonedaPais.paisesEfectivos(CapturaJson.read(raiz.getJSONObject("descripcion")).contexto),
        )
    }

    override fun crear(solicitud: SolicitudVacante): VacanteGuardada =
        VacanteJson.guardada(JSONObject(request("POST", "", VacanteJson.solicitud(solicitud))))

    override fun listar(): List<VacanteResumen> =
        JSONArray(request("GET")).objects().map(VacanteJson::resumen)

    override fun recuperar(vacanteId: String): VacanteGuardada {
        UUID.fromString(vacanteId)
        return VacanteJson.guardada(JSONObject(request("GET", "/$vacanteId")))
    }

    private fun request(method: String, suffix: String = "", body: JSONObject? = null): String {
        // The absolute path replaces any path in apiBase and keeps only its scheme and authority,
        // so suffix "/puestos" resolves to
        // /api/h05/organizaciones/{organizationId}/vacantes/puestos.
        val connection = apiBase
            .resolve("/api/h05/organizaciones/$organizationId/vacantes$suffix")
            .toURL()
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            // The token is fetched per request. A blank token throws IllegalStateException before
            // the connection sends anything.
            val accessToken = token().takeIf(String::isNotBlank)
                ?: throw IllegalStateException("session_required")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            // errorStream can be null, in which case the error text is empty.
            val response = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = response?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            if (statusCode !in 200..299) throw CapturaHttpException(statusCode, text)
            return text
        } finally {
            // Runs on success and on every exception, including the session and HTTP errors thrown
            // above.
            connection.disconnect()
        }
    }
}
