/*
 * Drives an organization settings screen: it reads context, structure and collaborators through
 * OrganizacionRepository, sends versioned edits back, and hands each new OrganizacionState to
 * publish. Work runs one task at a time on a single background thread, and results are posted back
 * to the main looper. A busy flag blocks new requests until the current one reports back. Each
 * edit is first stored as a journal entry in SharedPreferences with a fixed requestId, so a failed
 * send can be replayed unchanged. Nothing proceeds unless vigente holds.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.CapturaHttpException
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.OrganizationalNodeType
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class OrganizacionController(
    context: Context,
    snapshot: SessionSnapshot,
    private val publish: (OrganizacionState) -> Unit,
    private val changed: () -> Unit = {},
) {
    private val app = context.applicationContext
    private val store = SecureSessionStore(app)
    private val subject = snapshot.session.subject
    // The constructor throws if the snapshot has no selected organization, so a controller always
    // belongs to exactly one organization.
    private val org = requireNotNull(snapshot.selectedOrganizationId)
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Shared by the token provider, InicioSesionProtegida and close, so closed cannot flip while a
    // token call holds the lock.
    private val lock = Any()
    @Volatile private var closed = false
    private val protected = InicioSesionProtegida(store, subject, ::vigente, lock)
    // The clock lambda supplies the current time in whole epoch seconds.
    private val token = RestoreAccessToken(
        protected,
        HttpRefreshTokenAdapter(subject)
    ) { System.currentTimeMillis() / 1000 }
    // Each token request runs under the shared lock, so concurrent requests for a token are
    // serialized.
    private val repository = OrganizacionRepository(org.value, { synchronized(lock) { token() } }, ::vigente)
    private val prefs = app.getSharedPreferences("nordaza_organization_actions_1039", Context.MODE_PRIVATE)
    // Pending-operation key, scoped to the current user and organization.
    private val journalKey = MessageDigest.getInstance("SHA-256")
        .digest("$subject\u0000$org".toByteArray())
        .joinToString("") { "%02x".format(it) }
    // Set by execute and cleared only in the main-thread callback, so at most one load or write is
    // in flight.
    private var busy = false
    private var state = OrganizacionState(pendiente = prefs.contains(journalKey))

    // Returns false once closed, when no session is stored, or when another user or organization
    // is now stored.
    internal fun vigente(): Boolean {
        if (closed) return false
        val current = store.load() ?: return false
        return current.session.subject == subject && current.selectedOrganizationId == org
    }

    fun cargar() {
        execute(false) { loadAll() }
    }

    fun guardarContexto(nombre: String, actividad: String, paises: List<String>) {
        // A validation message is shown instead of sending, and nothing happens until the context
        // has loaded.
        validarContexto(nombre, actividad, paises)?.let { notice(it); return }
        val actual = state.contexto ?: return
        mutation("PUT", "/contexto", "contexto", JSONObject()
            .put("expectedVersion", actual.version)
            .put("organizationName", nombre.trim())
            .put("actividadObjetivo", actividad.trim())
            .put("countries", JSONArray(paises)))
    }

    fun guardarNodo(
        id: String?,
        tipo: String,
        nombre: String,
        padre: String?,
        ubicacionAccion: Int = 0,
        ubicacion: UbicacionVacante? = null,
    ) {
        val estructura = state.estructura ?: return
        if (nombre.isBlank() || nombre.length > 255) { notice("Escribe el nombre del nodo (hasta 255 caracteres)."); return }
        // Only validates: an unknown type name throws IllegalArgumentException before any request
        // is built.
        OrganizationalNodeType.valueOf(tipo)
        // The parent must be one of the candidates padresValidos returns for this node id.
        if (padre != null && padresValidos(estructura.nodos, id).none { it.id == padre }) { notice("Selecciona un nodo superior de esta organización."); return }
        // UUID.fromString throws on a malformed id, and its toString gives the 36-character form
        // the path check in perform expects.
        val path = id?.let { "/estructura/nodos/${UUID.fromString(it)}" } ?: "/estructura/nodos"
        val payload = JSONObject()
            .put("expectedVersion", estructura.version)
            .put("type", tipo)
            .put("name", nombre.trim())
            .put("parentId", padre ?: JSONObject.NULL)
        // 0 = keep location, 1 = set location, 2 = clear location
        require(ubicacionAccion in 0..2)
        if (ubicacionAccion == 1) {
            // A new location is accepted only in a country already listed in the loaded context.
            if (ubicacion == null || ubicacion.pais !in state.contexto?.paises.orEmpty()) {
                notice("Confirma una ubicación en uno de los países de la organización."); return
            }
            payload.put("ubicacion", JSONObject().put("pais", ubicacion.pais).put("ciudad", ubicacion.ciudad)
                .put("region", ubicacion.region).put("latitud", ubicacion.latitud)
                .put("longitud", ubicacion.longitud).also { o ->
                    ubicacion.precision?.let { o.put("precision", it.name) }
                    ubicacion.ciudadId?.let { o.put("ciudadId", it) } })
        }
        if (ubicacionAccion == 2) payload.put("ubicacion", JSONObject.NULL)
        mutation(if (id == null) "POST" else "PUT", path, "estructura", payload)
    }

    fun eliminarNodo(id: String) {
        val estructura = state.estructura ?: return
        val path = "/estructura/nodos/${UUID.fromString(id)}/eliminar"
        mutation("POST", path, "estructura", JSONObject().put("expectedVersion", estructura.version))
    }

    fun invitar(email: String, rol: String) {
        val colaboradores = state.colaboradores ?: return
        val correo = email.trim().lowercase()
        if (correo.length > 254 || !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(correo) ||
            rol !in setOf("GESTOR", "OBSERVADOR")
        ) { notice("Escribe el correo de la persona y selecciona su acceso."); return }
        mutation("POST", "/invitaciones", "colaboradores", JSONObject()
            .put("expectedVersion", colaboradores.version).put("email", correo).put("rol", rol))
    }

    fun invitacion(id: String, accion: String) {
        require(accion == "reenviar" || accion == "revocar")
        // If collaborators have not loaded, the elvis return leaves the method before mutation
        // runs.
        mutation("POST", "/invitaciones/${UUID.fromString(id)}/$accion", "colaboradores",
            JSONObject().put("expectedVersion", state.colaboradores?.version ?: return))
    }

    fun revocarColaborador(id: String) {
        mutation("POST", "/colaboradores/${UUID.fromString(id)}/revocar", "colaboradores",
            JSONObject().put("expectedVersion", state.colaboradores?.version ?: return))
    }

    private fun mutation(method: String, path: String, action: String, body: JSONObject) {
        // A busy or stale controller ignores the request without a message.
        if (busy || !vigente()) return
        val rol = state.contexto?.rol ?: return
        if (!accesoOrganizacion(rol, action)) {
            notice("Tu acceso permite consultar esta organización."); return
        }
        // Only one pending operation per user and organization may exist; a new edit must wait
        // until the stored one is retried or dropped.
        if (prefs.contains(journalKey)) { notice("Hay un cambio pendiente. Reintenta antes de guardar otro."); return }
        body.put("requestId", UUID.randomUUID().toString())
        // The operation is persisted before sending so it can be retried with the same requestId.
        val journal = JSONObject().put("method", method).put("path", path).put("accion", action).put("body", body)
        // commit writes synchronously, so the journal is on disk before the request leaves; if the
        // write fails, an IllegalStateException is thrown on the calling thread.
        if (!prefs.edit().putString(journalKey, journal.toString()).commit()) error("organization_local_save_failed")
        execute(true) { perform(journal) }
    }

    // Replays the stored journal exactly, including its original requestId.
    fun reintentarGuardado() {
        val stored = prefs.getString(journalKey, null) ?: return
        execute(true) { perform(JSONObject(stored)) }
    }

    private fun perform(journal: JSONObject): OrganizacionState {
        val method = journal.getString("method"); val path = journal.getString("path")
        val action = journal.getString("accion")
        require(method in setOf("POST", "PUT") && action in setOf("contexto", "estructura", "colaboradores"))
        require(path.matches(Regex("/(?:contexto|estructura/nodos(?:/[a-fA-F0-9-]{36}(?:/eliminar)?)?|invitaciones(?:/[a-fA-F0-9-]{36}/(?:reenviar|revocar))?|colaboradores/[a-fA-F0-9-]{36}/revocar)")))
        // The action must agree with the path, for example "/invitaciones/<id>/revocar" only with
        // "colaboradores".
        require(action == when { path == "/contexto" -> "contexto"; path.startsWith("/estructura/") -> "estructura"; else -> "colaboradores" })
        // Permission is checked again against a fresh context, because the role may have changed
        // since the edit was journaled.
        val contexto = OrganizacionJson.contexto(repository.leer("/contexto"))
        if (!accesoOrganizacion(contexto.rol, action)) error("organization_permission_denied")
        val body = journal.getJSONObject("body")
        UUID.fromString(body.getString("requestId")); require(body.getLong("expectedVersion") >= 0L)
        val response = repository.escribir(method, path, body)
        // The upper bound keeps expected + 1 from overflowing; with expectedVersion 7 the receipt
        // must report exactly 8.
        val expected = body.getLong("expectedVersion"); require(expected < Long.MAX_VALUE)
        val version = response.getLong("version"); if (version != expected + 1L) throw IllegalArgumentException("organization_receipt_invalid")
        // isNull is true both when the key is missing and when it holds JSON null, so no link is
        // produced in either case.
        val invitation = response.takeUnless { it.isNull("urlInvitacion") }?.let {
            OrganizacionJson.enlaceInvitacion(it.getString("urlInvitacion"))
        }
        // The reloaded data must already reflect the version from the receipt.
        val current = loadAll()
        val reflected = when (action) { "contexto" -> current.contexto?.version; "estructura" -> current.estructura?.version; else -> current.colaboradores?.version }
        // Continuing the example, the reloaded section must show version 8 or later, otherwise the
        // journal stays and the write counts as failed.
        if (reflected == null || reflected < version) throw IllegalArgumentException("organization_receipt_invalid")
        // The journal is removed only after the receipt and the reload both match.
        if (!prefs.edit().remove(journalKey).commit()) error("organization_local_save_failed")
        return current.copy(aviso = if (action == "colaboradores") "Accesos actualizados." else "Cambios guardados.",
            pendiente = false, urlInvitacion = invitation)
    }

    // The three reads happen one after another; any failure aborts the whole load, and pendiente
    // is taken from the journal.
    private fun loadAll(): OrganizacionState {
        val contexto = OrganizacionJson.contexto(repository.leer("/contexto"))
        return state.copy(contexto = contexto, estructura = OrganizacionJson.estructura(repository.leer("/estructura"), org.value),
            colaboradores = OrganizacionJson.colaboradores(repository.leer("/colaboradores")),
            cargando = false, guardando = false, error = null, pendiente = prefs.contains(journalKey))
    }

    private fun execute(write: Boolean, action: () -> OrganizacionState) {
        if (busy || !vigente()) return
        // The loading or saving flag is published, and stale error and notice text is cleared,
        // before the work starts.
        busy = true; state = state.copy(cargando = !write, guardando = write, error = null, aviso = null); publish(state)
        executor.execute {
            val result = runCatching(action)
            main.post {
                // A result that arrives after close or a session change is discarded; nothing is
                // published and busy is not reset.
                if (!vigente()) return@post
                busy = false
                result.fold(
                    onSuccess = { state = it },
                    onFailure = { error ->
                        val http = error as? CapturaHttpException
                        val code = http?.status
                        // Rejections the server will not accept on retry drop the pending operation.
                        if (code in setOf(400, 401, 403, 404, 409, 422) ||
                            error.message == "organization_permission_denied") prefs.edit().remove(journalKey).commit()
                        val cause = http?.response?.let {
                            // A response body that is not JSON yields null, and optString yields
                            // an empty string when cause is absent.
                            runCatching { JSONObject(it).optString("cause") }.getOrNull()
                        }
                        val message = when {
                            cause == "node_in_use" ->
                                "El nodo tiene puestos, vacantes o procesos vinculados. Desactívalos o asígnalos a otro nodo antes de eliminarlo."
                            cause == "node_has_children" ->
                                "Este nodo tiene otros nodos debajo. Reorganízalos antes de eliminarlo."
                            code == 409 ->
                                "Los datos cambiaron en otra pantalla. Actualiza y revisa antes de guardar."
                            code == 403 || error.message == "organization_permission_denied" ->
                                "No tienes permiso para realizar este cambio. Actualiza tus accesos."
                            code == 401 || error.message == "session_required" ->
                                "Inicia sesión nuevamente para continuar."
                            cause in setOf(
                                "invitation_email_invalid",
                                "collaborator_email_invalid"
                            ) ->
                                "Revisa el correo de la persona que vas a invitar."
                            else ->
                                "No pudimos completar la operación. Tus datos siguen guardados; puedes reintentar."
                        }
                        state = state.copy(cargando = false, guardando = false, error = message,
                            pendiente = prefs.contains(journalKey))
                    },
                )
                publish(state)
                // changed is called only after a successful write, never after a load or a
                // failure.
                if (result.isSuccess && write) changed()
            }
        }
    }

    // Sets only the error text; the loading flags and busy are left as they are.
    private fun notice(text: String) { state = state.copy(error = text); publish(state) }
    fun close() {
        synchronized(lock) { closed = true }
        // shutdownNow interrupts running work; any late result is still dropped in the callback
        // because vigente is now false.
        executor.shutdownNow()
    }
}
