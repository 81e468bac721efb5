/*
 * Reads and changes the remote linked-account state for one signed-in subject. It lists the Google
 * and Facebook link flags and asks the server for a provider link address. Both public calls go
 * through request. It checks that the stored session still belongs to subject, gets an access
 * token while holding the shared sessionGuard lock, and sends JSON with a bearer header. It checks
 * the session again before it parses the reply. The protected session wrapper and the token
 * restorer share one SecureSessionStore, so they see the same stored session.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import kotlin.text.Charsets
import org.json.JSONObject

internal class CuentasVinculadasRepository(
    context: Context,
    private val subject: String,
    private val activa: () -> Boolean,
    private val sessionGuard: Any,
) {
    private val store = SecureSessionStore(context.applicationContext)
    private val protegida = InicioSesionProtegida(
        store = store,
        subject = subject,
        activa = { activa() && store.load()?.session?.subject == subject },
        guard = sessionGuard,
    )
    private val token = RestoreAccessToken(
        repository = protegida,
        tokenRefresher = HttpRefreshTokenAdapter(subject),
        nowEpochSeconds = { System.currentTimeMillis() / 1_000 },
    )

    /**
     * An empty path targets the collection root; a missing key or non-boolean value makes the
     * JSONObject getters throw.
     */
    fun listar(): CuentasVinculadasDatos =
        request("GET", "").let {
            CuentasVinculadasDatos(
                google = it.getJSONObject("google").getBoolean("vinculada"),
                facebook = it.getJSONObject("facebook").getBoolean("vinculada"),
                puedeVincular = it.getBoolean("puedeVincular"),
            )
        }

    fun preparar(provider: String): URI {
        // An unknown provider fails here with IllegalArgumentException before any token or network
        // work.
        require(provider in CuentasVinculadas.PROVEEDORES)
        val json = request(
            "POST",
            "/$provider/preparar",
            JSONObject().put("redirectUri", CuentasVinculadas.RETORNO),
        )
        return CuentasVinculadas.validarDireccion(json.getString("url"), provider)
    }

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
        // This is the same lock object handed to InicioSesionProtegida, so token retrieval is
        // serialized with other users of that guard.
        val accessToken = synchronized(sessionGuard) { token() }
        // Repeated after the token is obtained, so a subject change during retrieval stops the
        // request before it is sent.
        if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
        val connection = (URI("https://api.candidatos.example")
            .resolve("/api/candidato/cuentas-vinculadas$path")
            .toURL()
            .openConnection() as HttpURLConnection)
        try {
            // A 3xx reply is not followed; it reaches the status check below and throws.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The error body is never read; the exception carries only the status code.
            if (status !in 200..299) throw CapturaHttpException(status, "")
            val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The limit counts characters and applies only after the whole body has been read.
            if (payload.length > 32_768) throw IllegalStateException("account_response_too_large")
            // A reply that arrives after the session changed is discarded, not parsed.
            if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
            return JSONObject(payload)
        } finally {
            // Runs on success and on every throw above.
            connection.disconnect()
        }
    }
}
