/*
 * Calls the notification endpoints for one subject. Every call goes through request, which obtains
 * an access token through RestoreAccessToken and confirms that the stored session belongs to this
 * subject both before and after getting it.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpRefreshTokenAdapter
import android.content.Context
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

class NotificacionesRepository(context: Context, private val subject: String) {
    private val store = SecureSessionStore(context.applicationContext)
    private val guard = Any()
    /**
     * The clock supplies the current time in whole seconds.
     */
    private val token = RestoreAccessToken(
        InicioSesionProtegida(store, subject, { store.load()?.session?.subject == subject }, guard),
        HttpRefreshTokenAdapter(subject),
        { System.currentTimeMillis() / 1_000 },
    )
    fun listar() = NotificacionesJson.bandeja(request("GET", ""))
    fun leida(id: String) { request("POST", "/${UUID.fromString(id)}/leida", JSONObject()) }
    fun registrar(installation: String, fcmToken: String) {
        request("POST", "/dispositivos", JSONObject()
            .put("instalacionId", UUID.fromString(installation).toString())
            .put("tokenFCM", fcmToken)
            .put("plataforma", "ANDROID")
            .put("zonaHoraria", ZoneId.systemDefault().id))
    }
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Fails with "session_required" when the stored session is missing or belongs to another
        // subject.
        check(store.load()?.session?.subject == subject) { "session_required" }
        val access = token()
        // Checked again because the session may change while the token is being restored.
        check(store.load()?.session?.subject == subject) { "session_required" }
        return notificationRequest(method, path, access, body)
    }
}
