/*
 * Searches vacancy cities for a country and text filter through an HTTP API, scoped to the
 * organization selected in the stored secure session. The constructor loads that session once and
 * throws if there is none or no organization is selected. vigente rechecks that the store still
 * holds the same subject and organization. buscar calls it before sending and again after reading
 * the body, so a session switched mid-request ends in an exception instead of results. Bearer
 * tokens come from RestoreAccessToken, which gets the store, vigente and a guard object.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpRefreshTokenAdapter

import android.content.Context

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

import org.json.JSONArray

internal class HttpCiudadesVacante(context: Context) : CiudadesVacanteSource {
    private val store = SecureSessionStore(context.applicationContext)
    private val session = requireNotNull(store.load())
    private val org = requireNotNull(session.selectedOrganizationId)
    private val subject = session.session.subject
    private val guard = Any()
    /**
     * The clock lambda gives the current time in epoch seconds.
     */
    private val token = RestoreAccessToken(
        InicioSesionProtegida(store, subject, ::vigente, guard),
        HttpRefreshTokenAdapter(subject),
    ) { System.currentTimeMillis() / 1000 }

    private fun vigente() = store.load()?.let {
        it.session.subject == subject && it.selectedOrganizationId == org
    } == true

    override fun buscar(pais: String, filtro: String): List<CiudadVacante> {
        check(vigente())
        val query = "pais=${URLEncoder.encode(pais, "UTF-8")}&q=${URLEncoder.encode(filtro, "UTF-8")}"
        val url = URI("https://api.vacantes.example")
            .resolve("/api/h05/organizaciones/${org.value}/geografia/ciudades?$query")
            .toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer ${token()}")
            // Any status other than 200 throws IllegalStateException; the finally block still
            // disconnects.
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val array = JSONArray(body)
            check(vigente())
            // Each array element must be a JSON object, otherwise getJSONObject throws.
            return (0 until array.length()).map { VacanteJson.ciudad(array.getJSONObject(it)) }
        } finally { connection.disconnect() }
    }
}
