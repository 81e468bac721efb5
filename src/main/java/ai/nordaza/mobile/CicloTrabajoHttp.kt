/*
 * Makes authenticated JSON HTTP calls for puesto, proceso and vacante records, scoped to the
 * stored session's subject and selected organization. Construction throws unless a session with a
 * selected organization is stored. cambiar saves the request body in a SharedPreferences journal
 * before sending, so a retry for the same kind and id resends the same requestId and
 * expectedVersion until the entry is removed. request checks vigente before and after getting the
 * token and again after a successful response, and close makes vigente false from then on.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CicloTrabajoHttp(context: Context) {
    private val store = SecureSessionStore(context.applicationContext)
    /**
     * requireNotNull throws IllegalArgumentException with message session_required when nothing is
     * stored; org below needs a selected organization in the same way.
     */
    private val snapshot = requireNotNull(store.load()) { "session_required" }
    private val subject = snapshot.session.subject
    private val org = requireNotNull(snapshot.selectedOrganizationId).value
    private val token = RestoreAccessToken(
        InicioSesionProtegida(store, subject, ::vigente, Any()), HttpRefreshTokenAdapter(subject), { System.currentTimeMillis() / 1_000 },
    )
    /**
     * Mode 0 is private to the app; keys come from key().
     */
    private val journal = context.applicationContext.getSharedPreferences("nordaza_ciclo_puestos", 0)
    /**
     * Volatile so a close() from another thread is seen by threads running request.
     */
    @Volatile private var closed = false

    fun vigente(): Boolean {
        if (closed) return false
        // Cada llamada relee la sesión persistida.
        val loaded = store.load() ?: return false
        // False once the stored session's subject or organization differs from the ones captured
        // at construction.
        return loaded.session.subject == subject && loaded.selectedOrganizationId?.value == org
    }

    fun close() { closed = true }

    /**
     * Any other kind throws IllegalStateException; a malformed id makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private fun path(kind: String, id: String) = when (kind) {
        "puesto" -> "/api/h04/organizaciones/$org/puestos/${UUID.fromString(id)}/ciclo"
        "proceso" -> "/api/h06/organizaciones/$org/procesos/${UUID.fromString(id)}/cierre"
        "vacante" -> "/api/h05/organizaciones/$org/vacantes/${UUID.fromString(id)}/estado"
        else -> error("operation_invalid")
    }
    /**
     * Subject and org are in the key, so entries saved under another session or organization are
     * never read back here.
     */
    private fun key(kind: String, id: String) = "$subject:$org:$kind:$id"
    fun pendiente(kind: String, id: String): JSONObject? = journal.getString(key(kind, id), null)?.let(::JSONObject)

    /**
     * Sends GET when body is null and POST otherwise.
     */
    fun request(path: String, body: JSONObject? = null): String {
        if (!vigente()) error("session_required")
        val accessToken = token()
        // Checked again because the session may change while the token is obtained.
        if (!vigente()) error("session_required")
        val connection = (URI("https://api.staffing.example").resolve(path).toURL().openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            // Both values are in milliseconds: 15 s to connect, 30 s to read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, which leaves text empty.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw CapturaHttpException(status, text)
            // A session change during the call discards even a successful response.
            if (!vigente()) error("session_required")
            return text
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads data.revision from the capture endpoint; accionCicloTrabajoSendBody uses it as the
     * puesto version when no other value is known.
     */
    fun revision(id: String): Long = JSONObject(request("/api/h04/organizaciones/$org/puestos/${UUID.fromString(id)}/captura")).getJSONObject("data").getLong("revision")
    /**
     * The response must be a top-level array whose elements are all objects.
     */
    fun archivados(): List<JSONObject> = JSONArray(request("/api/h04/organizaciones/$org/puestos/archivados")).let { values -> (0 until values.length()).map(values::getJSONObject) }
    fun estadoVacante(id: String): JSONObject = JSONObject(request(path("vacante", id)))

    fun cambiar(kind: String, id: String, version: Long, accion: String): JSONObject {
        val existing = pendiente(kind, id)
        // Example: the first vacante call with ACTIVAR stores requestId, expectedVersion and
        // activa true; after a 503, the next call resends that body and ignores the new version
        // and accion. For proceso, only requestId and expectedVersion are sent.
        val body = existing ?: JSONObject().put("requestId", UUID.randomUUID().toString()).put("expectedVersion", version).apply {
            when (kind) { "puesto" -> put("accion", accion); "vacante" -> put("activa", accion == "ACTIVAR") }
        }
        // The entry is committed synchronously, and nothing is sent if that commit fails.
        if (existing == null && !journal.edit().putString(key(kind, id), body.toString()).commit()) error("journal_failed")
        try {
            val json = JSONObject(request(path(kind, id), body))
            val idField = when (kind) { "puesto" -> "puestoId"; "vacante" -> "vacanteId"; else -> "procesoId" }
            // On a mismatched id this throws scope_invalid and the journal entry stays.
            if (json.getString(idField) != id) error("scope_invalid")
            if (!journal.edit().remove(key(kind, id)).commit()) error("journal_failed")
            return json
        } catch (error: CapturaHttpException) {
            // Los 4xx, salvo 401, 403, 408 y 429, descartan la intenci\u00F3n registrada; el resto la conserva.
            if (error.status in 400..499 && error.status !in intArrayOf(401, 403, 408, 429)) {
                // The commit result is not checked because the original error is rethrown either
                // way.
                journal.edit().remove(key(kind, id)).commit()
            }
            throw error
        }
    }
}
