package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/**
 * Wraps the profile photo gallery API for one subject. Every edit sends the version of the gallery
 * it was made on and returns the gallery as the server left it.
 */
internal class FotoPerfilRepository(
    context: Context,
    private val subject: String,
    private val canPublish: () -> Boolean,
    private val sessionGuard: Any,
) {
    private val store = SecureSessionStore(context.applicationContext)
    private val protegida = InicioSesionProtegida(
        store = store,
        subject = subject,
        activa = { canPublish() && store.load()?.session?.subject == subject },
        guard = sessionGuard,
    )
    private val token = RestoreAccessToken(
        repository = protegida,
        tokenRefresher = HttpRefreshTokenAdapter(subject),
        nowEpochSeconds = { System.currentTimeMillis() / 1_000 },
    )

    fun listar(): GaleriaPerfil = request("GET", "")

    // seleccion throws for an id that is not in this gallery, before any network call.
    fun seleccionar(galeria: GaleriaPerfil, id: String): GaleriaPerfil =
        request("POST", "/${galeria.seleccion(id).id}/seleccionar", version(galeria))

    fun quitarActual(galeria: GaleriaPerfil): GaleriaPerfil = request("POST", "/quitar", version(galeria))

    fun eliminar(galeria: GaleriaPerfil, id: String): GaleriaPerfil =
        request("POST", "/${galeria.seleccion(id).id}/eliminar", version(galeria))

    fun subir(galeria: GaleriaPerfil, foto: FotoCandidato): GaleriaPerfil {
        check(galeria.puedeSubir) { "photo_gallery_full" }
        return request(
            "POST",
            "/subir",
            version(galeria).put("foto", JSONObject().put("mime", foto.mime).put("base64", foto.base64)),
        )
    }

    private fun version(galeria: GaleriaPerfil) = JSONObject().put("expectedVersion", galeria.version)

    private fun request(method: String, path: String, body: JSONObject? = null): GaleriaPerfil {
        // As in CuentasVinculadasRepository: the subject is checked before and after getting the
        // token, and again before returning.
        if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
        val accessToken = synchronized(sessionGuard) { token() }
        if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
        val connection = (URI("https://api.candidatos.example")
            .resolve("/api/candidato/foto-perfil$path")
            .toURL()
            .openConnection() as HttpURLConnection)
        try {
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
            // The error's cause (photo_gallery_full, photo_not_found...) is what the controller
            // reads from the exception.
            if (status !in 200..299) {
                val cause = runCatching {
                    JSONObject(connection.errorStream.bufferedReader(Charsets.UTF_8).use { it.readText() }).optString("cause")
                }.getOrDefault("")
                throw CapturaHttpException(status, cause)
            }
            val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (protegida.load()?.session?.subject != subject) throw IllegalStateException("session_required")
            return leerGaleriaPerfil(JSONObject(payload))
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Reads the chosen image as prepararLogoOrganizacion does (PNG or JPEG, re-encoded to fit the
 * photo limits); any failure comes out as IllegalArgumentException("photo_upload_invalid").
 */
internal fun prepararFotoPerfil(context: Context, uri: Uri): FotoCandidato =
    runCatching { prepararLogoOrganizacion(context, uri) }
        .getOrElse { throw IllegalArgumentException("photo_upload_invalid") }
