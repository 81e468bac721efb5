/*
 * Sends the video-interview HTTP calls for one session subject, organization, process and
 * application, and checks every reply. ejecutar checks the caller's binding and message keys,
 * picks a host, role or guest path, sends the call through request, and filters the reply through
 * projection. Host replies must then match the ids in the binding. activa is rechecked before,
 * during and after each request, so close() or a different subject or organization in the store
 * makes later calls fail with session_required. errorVideo turns any thrown error into a status
 * and a cause code.
 */
@file:JvmName("VideoHttp1042Kt")

package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class VideoHttp(
    context: Context,
    snapshot: SessionSnapshot,
    process: String,
    application: String,
) : AutoCloseable {
    private val subject = snapshot.session.subject
    /**
     * requireNotNull throws IllegalArgumentException when the snapshot has no selected
     * organization, so construction fails.
     */
    private val org = videoUuid(requireNotNull(snapshot.selectedOrganizationId).value)
    private val processId = videoUuid(process)
    private val applicationId = videoUuid(application)
    private val store = SecureSessionStore(context.applicationContext)
    private val guard = Any()
    private val open = AtomicBoolean(true)
    private val protected = InicioSesionProtegida(store, subject, ::activa, guard)
    /**
     * The clock gives whole seconds: 1700000000500 ms becomes 1700000000.
     */
    private val token = RestoreAccessToken(protected, HttpRefreshTokenAdapter(subject)) { System.currentTimeMillis() / 1000 }
    private val base = "/api/h06/organizaciones/$org/procesos/${this.processId}/candidatos/${this.applicationId}/video"

    /**
     * Reloads the store on every call and returns true only while open, with the same subject and
     * the same selected organization value.
     */
    fun activa(): Boolean {
        if (!open.get()) return false
        val current = store.load() ?: return false
        return current.session.subject == subject && current.selectedOrganizationId?.value == org
    }

    /**
     * Only clears the flag, so every later request or ejecutar call fails its activa check.
     */
    override fun close() {
        open.set(false)
    }

    /**
     * Sends an authenticated POST with a fresh random requestId; host-preparar has no own key set
     * in projection, so the reply is filtered by the default set.
     */
    fun preparar(): JSONObject {
        val response = projection("host-preparar", request("$base/preparar", true, JSONObject().put("requestId", UUID.randomUUID().toString())))
        return response
    }

    fun ejecutar(binding: VideoBinding, action: String, supplied: JSONObject): JSONObject {
        if (!activa()) throw IllegalStateException("session_required")
        require(binding.subject == subject && binding.organizacionId == org && binding.procesoId == processId && binding.aplicacionId == applicationId)
        val allowed = requireNotNull(clavesVideo(action))
        // The key set must match exactly: with allowed {a, b}, a message with only {a} or with {a,
        // b, c} is rejected.
        if (supplied.keys().asSequence().toSet() != allowed) throw IllegalArgumentException("video_invalid_message")
        if ("invitacion" in allowed) {
            require(supplied.ejecutarText("invitacion") == binding.invitacion)
        }
        // videoUuid is called here only to check the value; its result is discarded.
        if ("requestId" in allowed) videoUuid(supplied.ejecutarText("requestId"))
        if ("intentoId" in allowed) videoUuid(supplied.ejecutarText("intentoId"))
        if ("secretoIntento" in allowed) {
            require(videoSecret.matches(supplied.ejecutarText("secretoIntento")))
        }
        // Rejected even when clavesVideo lists keys for it.
        if (action == "iniciar-sesion") require(false)
        // Only host actions and rol send a bearer token; guest actions go without Authorization.
        val auth = action.startsWith("host-") || action == "rol"
        // Copies the message so removing intentoId does not change the caller's object.
        val body = JSONObject(supplied.toString())
        // For host actions intentoId leaves the body and goes to rutaHostVideo, with an empty
        // value passed as null.
        val path = if (action.startsWith("host-")) rutaHostVideo(base, action, body.optString("intentoId").ifEmpty { null }.also { body.remove("intentoId") }) else if (action == "rol") "/api/entrevistas-video/rol" else "/api/entrevistas-video/invitado/$action"
        // host-estado has no body and so is sent as GET; every other action is a POST.
        val result = projection(action, request(path, auth, if (action == "host-estado") null else body))
        // videoId is always compared, while reservaId, slotId and a non-null invitacionUrl are
        // compared only when the reply has them.
        if (action.startsWith("host-") && (
                result.optString("videoId") != binding.videoId ||
                (result.has("reservaId") && result.getString("reservaId") != binding.reservaId) ||
                (result.has("slotId") && result.getString("slotId") != binding.slotId) ||
                (result.has("invitacionUrl") && !result.isNull("invitacionUrl") && result.getString("invitacionUrl") != binding.invitacionUrl)
            )) throw VideoScopeChanged()
        return result
    }

    /**
     * The value must be a JSON string; a number or boolean under the key is rejected.
     */
    private fun JSONObject.ejecutarText(key: String): String = get(key) as? String ?: throw IllegalStateException("video_invalid_message")

    private fun request(path: String, authenticated: Boolean, body: JSONObject?): JSONObject {
        if (!activa()) throw IllegalStateException("session_required")
        // The path is resolved against a fixed origin, so a path starting with a slash replaces
        // any path on that origin.
        val connection = (URI("https://api.service.example").resolve(path).toURL().openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 25_000
            // Redirects are not followed, so a 3xx status falls outside 200..299 and ends as
            // CapturaHttpException.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (authenticated) connection.setRequestProperty("Authorization", "Bearer ${token()}")
            // Checked again after fetching the token, so a session that ended meanwhile stops
            // before the body is sent.
            if (!activa()) throw IllegalStateException("session_required")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Response bodies are capped at 96 KiB.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count == -1) break
                        // The check runs before each write: 96000 bytes read plus a 4096-byte
                        // chunk gives 100096, above 98304, and throws.
                        if (out.size() + count > 96 * 1024) throw IllegalArgumentException("video_response_invalid")
                        out.write(buffer, 0, count)
                    }
                    out.toByteArray()
                } ?: ByteArray(0)
            // A reply that arrives after the session ended is discarded.
            if (!activa()) throw IllegalStateException("session_required")
            require(raw.size <= 96 * 1024) { "video_response_invalid" }
            val text = raw.toString(Charsets.UTF_8)
            // The error body is kept so errorVideo can read its cause.
            if (status !in 200..299) throw CapturaHttpException(status, text)
            // Text that is not a JSON object, an empty 2xx body included, makes JSONObject throw.
            JSONObject(text)
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect()
        }
    }

    // Keeps only the fields expected for the action and validates them.
    private fun projection(action: String, source: JSONObject): JSONObject {
        // Any action not listed, such as host-preparar or host-estado, uses the default set.
        val keys = when (action) {
            "contexto" -> setOf("videoId", "nombreOrganizacion", "nombrePuesto", "inicio", "fin", "zonaHoraria", "estado", "serverNow")
            "solicitar" -> setOf("intentoId", "secretoIntento", "estado", "serverNow", "pollSeconds")
            "estado" -> setOf("intentoId", "estado", "serverNow", "pollSeconds")
            "entrar" -> setOf("videoId", "conexion", "serverNow")
            "rol" -> setOf("puedeAnfitrion", "organizacionId", "procesoId", "aplicacionId")
            "host-iniciar" -> setOf("videoId", "conexion", "serverNow")
            else -> setOf("videoId", "reservaId", "slotId", "plataformaVideo", "estado", "invitacionUrl", "serverNow", "intentos")
        }
        // Absent keys are left out rather than set to null.
        val result = JSONObject().also { value -> keys.forEach { key -> if (source.has(key)) value.put(key, source.get(key)) } }
        if (action == "rol") {
            // A missing or non-boolean puedeAnfitrion fails here.
            require(result.get("puedeAnfitrion") is Boolean)
            if (result.getBoolean("puedeAnfitrion")) {
                require(result.getString("organizacionId") == org && result.getString("procesoId") == processId && result.getString("aplicacionId") == applicationId)
            } else {
                // Without host rights the ids become null whatever the server sent.
                listOf("organizacionId", "procesoId", "aplicacionId").forEach { result.put(it, JSONObject.NULL) }
            }
        }
        // Parsing only validates the timestamp; the result keeps the original string.
        result.optString("serverNow").ifEmpty { null }?.let(Instant::parse)
        // isNull is also true for an absent key, so a missing invitacionUrl skips the check.
        val invitation = if (result.isNull("invitacionUrl")) null else result.optString("invitacionUrl")
        if (invitation != null) require(invitacionVideo(invitation) != null)
        if (result.has("intentos")) {
            val attempts = result.getJSONArray("intentos")
            // At most 100 attempts are allowed; each is rebuilt with four fields and a checked
            // intentoId, and any other fields are dropped.
            require(attempts.length() <= 100)
            result.put("intentos", JSONArray(List(attempts.length()) { index ->
                val item = attempts.getJSONObject(index)
                JSONObject().put("intentoId", videoUuid(item.getString("intentoId"))).put("estado", item.getString("estado"))
                    .put("solicitadoAt", item.get("solicitadoAt")).put("ultimaActividadAt", item.get("ultimaActividadAt"))
            }))
        }
        // conexion is rebuilt with only url, token and venceEn, after each one is checked.
        result.optJSONObject("conexion")?.let { connection ->
            require(origenDaily(connection.getString("url")) != null)
            val token = connection.get("token") as? String ?: throw IllegalStateException("video_response_invalid")
            // The token needs 1 to 16384 characters, all printable ASCII 32..126, so a tab (9) or
            // any non-ASCII letter fails.
            require(token.length in 1..16_384 && token.all { it.code >= 32 && it.code < 127 })
            Instant.parse(connection.getString("venceEn"))
            result.put("conexion", JSONObject().put("url", connection.getString("url")).put("token", token).put("venceEn", connection.get("venceEn")))
        }
        return result
    }
}

/**
 * Status comes from the HTTP error if there is one; otherwise VideoScopeChanged gives 409,
 * IllegalArgumentException gives 400 and anything else gives 503.
 */
fun errorVideo(error: Throwable): Pair<Int, String> {
    val http = error as? CapturaHttpException
    val status = http?.status ?: if (error is VideoScopeChanged) 409 else if (error is IllegalArgumentException) 400 else 503
    // runCatching turns a body that is not JSON into a null cause.
    val cause = http?.response?.let { response -> runCatching { JSONObject(response).optString("cause") }.getOrNull() }
    val allowed = setOf("video_not_available", "video_access_denied", "video_not_configured", "video_waiting", "video_attempt_denied", "video_attempt_limit", "video_request_conflict", "video_room_busy", "video_provider_unavailable")
    // A listed cause is kept, as with {"cause":"video_waiting"}; otherwise 401/403 give access
    // denied, 400/409 give request conflict and the rest give provider unavailable.
    return status to if (cause in allowed) cause!! else when (status) { 401, 403 -> "video_access_denied"; 400, 409 -> "video_request_conflict"; else -> "video_provider_unavailable" }
}
