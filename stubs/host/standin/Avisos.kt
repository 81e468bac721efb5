// Stand-in for the back end of notices and devices, linked accounts and profile photos, kept in memory.
// Notices (api.staffing.example/api/avisos): each person's inbox, read marks, the phones registered
// for push and the push messages that would go to them through Firebase. Linked accounts
// (api.candidatos.example/api/candidato/cuentas-vinculadas): which sign-in providers each person has
// linked, the broker link the browser opens (nonce and hash as the identity provider checks them)
// and the page that links the provider and returns to the app. Profile photos
// (api.candidatos.example/api/candidato/foto-perfil): each person's gallery, versioned.
package standin

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Avisos(private val server: StandInServer) {
    /** Where a notice leads: a candidate's interview access, or a process of an organization. */
    data class Destino(
        val procesoId: String,
        val rol: String? = null,
        val organizacionId: String? = null,
        val aplicacionId: String? = null,
        val vista: String? = null,
        val enlaceReunion: String? = null,
    )

    class Aviso(val id: String, val subject: String, val tipo: String, val titulo: String, val texto: String,
                val fecha: String, val destinos: List<Destino>, var leida: Boolean = false)

    class Dispositivo(val instalacionId: String, val subject: String, val token: String, val plataforma: String, val zonaHoraria: String)

    /** A push message handed to Firebase for one device: its token and data payload. */
    class Push(val token: String, val data: Map<String, String>)

    val avisos = mutableListOf<Aviso>()
    val dispositivos = linkedMapOf<String, Dispositivo>()
    val enviados = mutableListOf<Push>()

    /**
     * Puts a notice in [subject]'s inbox (newest last) and pushes it to each phone that person
     * registered. Processes helpers call this when a candidate applies or an interview is booked.
     */
    fun publicar(subject: String, tipo: String, titulo: String, texto: String, destinos: List<Destino> = emptyList()): Aviso =
        synchronized(server) {
            destinos.forEach { destino ->
                UUID.fromString(destino.procesoId)
                require(destino.rol in setOf(null, "CANDIDATO", "RECLUTADOR")) { "unknown_role" }
                if (destino.rol == "CANDIDATO") UUID.fromString(destino.aplicacionId)
                else server.organizaciones.rol(subject, requireNotNull(destino.organizacionId))
            }
            val aviso = Aviso(UUID.randomUUID().toString(), subject, tipo, titulo, texto, Instant.now().toString(), destinos)
            avisos += aviso
            dispositivos.values.filter { it.subject == subject }.forEach {
                enviados += Push(it.token, mapOf("avisoId" to aviso.id, "subject" to subject, "titulo" to titulo, "texto" to texto))
            }
            aviso
        }

    fun de(subject: String) = avisos.filter { it.subject == subject }

    // ---- Linked accounts ----
    private class Enlace(val subject: String, val provider: String, val hash: String)

    private val random = SecureRandom()
    private val enlaces = HashMap<String, Enlace>()
    val vinculadas = HashMap<String, MutableSet<String>>()

    /** People whose sign-in is too old to link a provider (they must sign in again first). */
    val sinVinculo = mutableSetOf<String>()

    /**
     * Plays the identity provider's broker link page that the browser opens at [url]: checks the
     * client, nonce and hash it issued, links the provider and answers the address it sends the
     * browser back to.
     */
    fun abrirEnlace(url: String): String = synchronized(server) {
        val uri = URI(url)
        val provider = Regex("/realms/portal-realm/broker/([a-z]+)/link").matchEntire(uri.rawPath)?.groupValues?.get(1)
        val query = StandInServer.form(uri.rawQuery)
        val redirect = query["redirect_uri"].orEmpty()
        val enlace = enlaces[query["nonce"]]
        if (query["client_id"] != SignIn.CLIENT_ID || redirect != RETORNO || enlace == null ||
            enlace.provider != provider || enlace.hash != query["hash"]) return "$RETORNO?link_error=invalid_request"
        enlaces -= query.getValue("nonce")
        vinculadas.getOrPut(enlace.subject) { mutableSetOf() } += enlace.provider
        redirect
    }

    private fun cuentas(subject: String) = JSONObject().apply {
        PROVEEDORES.forEach { put(it, JSONObject().put("vinculada", it in vinculadas[subject].orEmpty())) }
        put("puedeVincular", subject !in sinVinculo)
    }

    // ---- Profile photos ----
    class Imagen(val id: String, val origen: String, val mime: String, val base64: String)

    class Galeria {
        var version = 0L
        val imagenes = linkedMapOf<String, Imagen>()
        var fotoId: String? = null
    }

    val galerias = HashMap<String, Galeria>()

    fun galeria(subject: String) = galerias.getOrPut(subject) { Galeria() }

    /** Adds a photo to [subject]'s gallery (GOOGLE, FACEBOOK or PERSONALIZADA); its id is its SHA-256. */
    fun agregarFoto(subject: String, origen: String, mime: String, bytes: ByteArray, actual: Boolean = false): Imagen =
        synchronized(server) {
            val galeria = galeria(subject)
            val imagen = Imagen(sha256Hex(bytes), origen, mime, Base64.getEncoder().encodeToString(bytes))
            galeria.imagenes[imagen.id] = imagen
            if (actual) galeria.fotoId = imagen.id
            galeria.version++
            imagen
        }

    private fun galeriaJson(galeria: Galeria): JSONObject {
        val actual = galeria.fotoId?.let(galeria.imagenes::get)
        return JSONObject()
            .put("version", galeria.version)
            .put("origen", actual?.origen ?: "NINGUNA")
            .put("foto", actual?.let(::fotoJson) ?: JSONObject.NULL)
            .put("fotoId", actual?.id ?: JSONObject.NULL)
            .put("galeria", JSONArray(galeria.imagenes.values.map {
                JSONObject().put("id", it.id).put("origen", it.origen).put("foto", fotoJson(it))
            }))
    }

    private fun fotoJson(imagen: Imagen) = JSONObject().put("mime", imagen.mime).put("base64", imagen.base64)

    /** Runs an edit on the caller's gallery at the version the client saw, then answers the gallery. */
    private fun editar(call: StandInServer.Call, edit: (Galeria) -> Unit): StandInServer.Answer {
        val galeria = galeria(call.subject())
        val body = call.json()
        if (!body.has("expectedVersion")) refuse(400, "photo_version_required")
        if (body.getLong("expectedVersion") != galeria.version) refuse(409, "photo_version_conflict")
        edit(galeria)
        galeria.version++
        return StandInServer.ok(galeriaJson(galeria))
    }

    private fun imagen(galeria: Galeria, id: String) = galeria.imagenes[id] ?: refuse(404, "photo_not_found")

    init {
        server.route("GET", "/api/avisos") { call ->
            val subject = call.subject()
            val propios = de(subject)
            StandInServer.ok(JSONObject()
                .put("avisos", JSONArray(propios.map(::avisoJson)))
                .put("noLeidas", propios.count { !it.leida })
                .put("zonaHoraria", dispositivos.values.lastOrNull { it.subject == subject }?.zonaHoraria ?: ZoneId.systemDefault().id)
                .put("pushDisponible", true))
        }
        server.route("POST", "/api/avisos/([0-9a-f-]{36})/leida") { call ->
            val subject = call.subject()
            val aviso = avisos.firstOrNull { it.id == call.groups[0] && it.subject == subject } ?: refuse(404, "notice_not_found")
            aviso.leida = true
            StandInServer.ok(avisoJson(aviso))
        }
        server.route("POST", "/api/avisos/dispositivos") { call ->
            val subject = call.subject()
            val body = call.json()
            val instalacion = runCatching { UUID.fromString(body.getString("instalacionId")).toString() }.getOrNull()
                ?: refuse(400, "device_installation_invalid")
            val token = body.optString("tokenFCM").takeIf { it.isNotBlank() } ?: refuse(400, "device_token_required")
            val plataforma = body.optString("plataforma").takeIf { it in setOf("ANDROID", "IOS") } ?: refuse(400, "device_platform_invalid")
            val zona = body.optString("zonaHoraria").takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: refuse(400, "device_time_zone_invalid")
            // One installation belongs to whoever registered it last.
            dispositivos -= instalacion
            dispositivos[instalacion] = Dispositivo(instalacion, subject, token, plataforma, zona)
            StandInServer.ok(JSONObject().put("instalacionId", instalacion).put("activo", true))
        }
        server.route("POST", "/api/avisos/dispositivos/([0-9a-f-]{36})/baja") { call ->
            val subject = call.subject()
            val dispositivo = dispositivos[call.groups[0]]?.takeIf { it.subject == subject } ?: refuse(404, "device_not_found")
            dispositivos -= dispositivo.instalacionId
            StandInServer.ok(JSONObject().put("instalacionId", dispositivo.instalacionId).put("activo", false))
        }
        // A plain endpoint for runs: posts a notice to the caller's own inbox.
        server.route("POST", "/stand-in/avisos") { call ->
            val body = call.json()
            val destinos = body.optJSONArray("destinos") ?: JSONArray()
            val aviso = publicar(
                body.optString("subject").ifBlank { call.subject() },
                body.getString("tipo"), body.getString("titulo"), body.getString("texto"),
                List(destinos.length()) { i ->
                    val d = destinos.getJSONObject(i)
                    fun texto(key: String) = if (d.isNull(key)) null else d.getString(key)
                    Destino(d.getString("procesoId"), texto("rol"), texto("organizacionId"), texto("aplicacionId"), texto("vista"), texto("enlaceReunion"))
                },
            )
            StandInServer.ok(avisoJson(aviso))
        }

        server.route("GET", "/api/candidato/cuentas-vinculadas") { call -> StandInServer.ok(cuentas(call.subject())) }
        server.route("POST", "/api/candidato/cuentas-vinculadas/([a-z]+)/preparar") { call ->
            val subject = call.subject()
            val provider = call.groups[0].takeIf { it in PROVEEDORES } ?: refuse(404, "account_provider_unknown")
            if (call.json().optString("redirectUri") != RETORNO) refuse(400, "account_redirect_invalid")
            if (subject in sinVinculo) refuse(403, "account_link_requires_login")
            if (provider in vinculadas[subject].orEmpty()) refuse(409, "account_already_linked")
            // The hash below is built from the person's subject, where the identity provider's
            // broker link check uses the id of the sign-in session.
            val nonce = base64Url(ByteArray(32).also(random::nextBytes))
            // As the identity provider checks it: SHA-256 of nonce, session, client and provider.
            val hash = base64Url(MessageDigest.getInstance("SHA-256").digest((nonce + subject + SignIn.CLIENT_ID + provider).toByteArray()))
            enlaces[nonce] = Enlace(subject, provider, hash)
            val url = "https://auth.portal.example/realms/portal-realm/broker/$provider/link?client_id=${SignIn.CLIENT_ID}" +
                "&redirect_uri=${URLEncoder.encode(RETORNO, "UTF-8")}&nonce=$nonce&hash=$hash"
            StandInServer.ok(JSONObject().put("url", url))
        }
        // The broker link page itself, for a browser that reaches auth.portal.example.
        server.route("GET", "/realms/portal-realm/broker/([a-z]+)/link") { call ->
            val url = "https://auth.portal.example${call.path}?${call.exchange.requestURI.rawQuery.orEmpty()}"
            StandInServer.Answer(302, ByteArray(0), headers = mapOf("Location" to abrirEnlace(url)))
        }

        server.route("GET", "/api/candidato/foto-perfil") { call -> StandInServer.ok(galeriaJson(galeria(call.subject()))) }
        server.route("POST", "/api/candidato/foto-perfil/([0-9a-f]{64})/seleccionar") { call ->
            editar(call) { galeria -> galeria.fotoId = imagen(galeria, call.groups[0]).id }
        }
        server.route("POST", "/api/candidato/foto-perfil/quitar") { call -> editar(call) { it.fotoId = null } }
        server.route("POST", "/api/candidato/foto-perfil/([0-9a-f]{64})/eliminar") { call ->
            editar(call) { galeria ->
                galeria.imagenes -= imagen(galeria, call.groups[0]).id
                if (galeria.fotoId == call.groups[0]) galeria.fotoId = null
            }
        }
        server.route("POST", "/api/candidato/foto-perfil/subir") { call ->
            val foto = call.json().optJSONObject("foto") ?: refuse(400, "photo_upload_invalid")
            val mime = foto.optString("mime")
            val bytes = runCatching { Base64.getDecoder().decode(foto.getString("base64")) }.getOrNull()
            val firma = when (mime) {
                "image/png" -> byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
                "image/jpeg" -> byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
                else -> null
            }
            if (bytes == null || firma == null || bytes.size > 262_144 || !bytes.copyOf(firma.size).contentEquals(firma)) {
                refuse(400, "photo_upload_invalid")
            }
            editar(call) { galeria ->
                val id = sha256Hex(bytes)
                if (id !in galeria.imagenes && (galeria.imagenes.size >= 12 ||
                        galeria.imagenes.values.count { it.origen == "PERSONALIZADA" } >= 10)) refuse(422, "photo_gallery_full")
                galeria.imagenes.getOrPut(id) { Imagen(id, "PERSONALIZADA", mime, Base64.getEncoder().encodeToString(bytes)) }
                galeria.fotoId = id
            }
        }
    }

    private fun avisoJson(aviso: Aviso) = JSONObject()
        .put("id", aviso.id)
        .put("tipo", aviso.tipo)
        .put("titulo", aviso.titulo)
        .put("texto", aviso.texto)
        .put("fecha", aviso.fecha)
        .put("leida", aviso.leida)
        .put("destinos", JSONArray(aviso.destinos.map { d ->
            JSONObject()
                .putOpt("rol", d.rol)
                .put("procesoId", d.procesoId)
                .putOpt("vista", d.vista)
                .putOpt("aplicacionId", d.aplicacionId)
                .putOpt("organizacionId", d.organizacionId)
                .putOpt("enlaceReunion", d.enlaceReunion)
        }))

    companion object {
        const val RETORNO = "ai.nordaza.account:/return"
        val PROVEEDORES = listOf("google", "facebook")

        private fun refuse(status: Int, cause: String): Nothing = throw StandInServer.Refusal(status, JSONObject().put("cause", cause))
        private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
