// Stand-in for the organizations back end, kept in memory: who belongs to which organization and
// with what role, the list each signed-in person may use, creating an organization (from the
// picker and from the guided start), its profile and context, its structure of nodes, its
// collaborators and invitations, and its logo. Writes check the role, the expected version and
// replay the receipt of a requestId already served. The invited person's acceptance from the
// invitation's link is played by POST /stand-in/invitaciones/aceptar.
package standin

import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps organizations in memory, with their members' roles, profiles, node trees, invitations and
 * logos, and registers HTTP routes on the shared StandInServer that read and change them, refusing
 * through StandInServer.Refusal with a status and a cause. Routes on one organization check the
 * caller's role with permite: a non-member gets 403, any member may read, any role except
 * OBSERVADOR may change the structure, and only OWNER may do the rest. Page writes go through
 * escribir: a requestId already served replays its stored receipt; otherwise expectedVersion must
 * match the current counter. While respuestasPerdidas is above zero, the list and those writes
 * answer 503 after applying.
 */
class Organizaciones(private val server: StandInServer) {
    class Organizacion(val id: String, var nombre: String, val miembros: MutableMap<String, String>, var estado: String = "ACTIVO") {
        /** The profile without its name (the name is [nombre]), once one is written. */
        var perfil: JSONObject? = null
        var actividadObjetivo: String? = null
        var versionContexto = 0L
        val nodos = linkedMapOf<String, Nodo>()
        var versionEstructura = 0L
        val invitaciones = linkedMapOf<String, Invitacion>()
        var versionColaboradores = 0L
        var logo: JSONObject? = null
        var versionLogo = 0L

        val paises: List<String> get() = perfil?.optJSONArray("countries")?.let { a -> List(a.length(), a::getString) }.orEmpty()
        val propietario: String? get() = miembros.entries.firstOrNull { it.value == "OWNER" }?.key
    }

    /** A node of the structure; [usos] names what is attached to it (vacancies, positions). */
    class Nodo(val id: String, var tipo: String, var nombre: String, var padreId: String?) {
        var version = 0L
        var ubicacion: JSONObject? = null
        val usos = mutableSetOf<String>()
    }

    class Invitacion(val id: String, val email: String, val rol: String) {
        var token = nuevoToken()
        var estado = "PENDING"
        var expiraAt: Instant = Instant.now().plus(7, ChronoUnit.DAYS)
        val url get() = "https://hiring.example/contratantes/index.html?vista=invitacion&invitacion=$token"
    }

    val todas = linkedMapOf<String, Organizacion>()

    /** Receipts already answered, by requestId, so a retried write is not applied twice. */
    private val recibos = HashMap<String, JSONObject>()
    /** Guided-start creations by requestId: who asked, for which name, and the organization made. */
    private val inicios = HashMap<String, Triple<String, String, String>>()

    /**
     * How many of the next answers of the list and of the organization page's writes are lost on
     * the way back (503); a write is applied all the same.
     */
    var respuestasPerdidas = 0

    /** Adds an organization with [subject] as a member of the given role. */
    fun crear(subject: String, nombre: String, rol: String = "OWNER"): Organizacion = synchronized(server) {
        Organizacion(UUID.randomUUID().toString(), nombre, linkedMapOf(subject to rol)).also { todas[it.id] = it }
    }

    fun de(subject: String) = todas.values.filter { subject in it.miembros }

    operator fun get(id: String): Organizacion = todas[id] ?: throw StandInServer.Refusal(404, JSONObject().put("cause", "organization_not_found"))

    fun rol(subject: String, id: String): String = todas[id]?.miembros?.get(subject)
        ?: throw StandInServer.Refusal(403, JSONObject().put("cause", "organization_permission_denied"))

    /** Writes a complete profile, as the guided start would, so the organization needs no guided start. */
    fun completarPerfil(id: String, actividad: String, paises: List<String>): Organizacion = synchronized(server) {
        get(id).also { org ->
            org.perfil = perfil(actividad.take(255), actividad, paises)
            org.versionContexto++
        }
    }

    /** Adds a node (under [padreId] when given) and returns it. */
    fun agregarNodo(id: String, tipo: String, nombre: String, padreId: String? = null): Nodo = synchronized(server) {
        val org = get(id)
        Nodo(UUID.randomUUID().toString(), tipo, nombre, padreId).also { org.nodos[it.id] = it; org.versionEstructura++ }
    }

    /** Adds [subject] to the organization with [rol]. */
    fun agregarMiembro(id: String, subject: String, rol: String) = synchronized(server) {
        get(id).also { it.miembros[subject] = rol; it.versionColaboradores++ }
    }

    /** The invited person accepts: the invitation becomes membership with its role. */
    fun aceptarInvitacion(token: String, subject: String) = synchronized(server) {
        val (org, invitacion) = todas.values.firstNotNullOf { o -> o.invitaciones.values.firstOrNull { it.token == token }?.let { o to it } }
        check(invitacion.estado == "PENDING" && invitacion.expiraAt.isAfter(Instant.now())) { "invitation_not_pending" }
        org.invitaciones -= invitacion.id
        org.miembros[subject] = invitacion.rol
        org.versionColaboradores++
    }

    private fun refuse(status: Int, cause: String): Nothing = throw StandInServer.Refusal(status, JSONObject().put("cause", cause))

    /** The organization, refused unless the caller's role in it allows [accion]. */
    private fun permite(call: StandInServer.Call, org: String, accion: String): Organizacion {
        val rol = rol(call.subject(), org)
        val permitido = when (accion) {
            "leer" -> true
            "estructura" -> rol != "OBSERVADOR"
            else -> rol == "OWNER"
        }
        if (!permitido) refuse(403, "organization_permission_denied")
        return get(org)
    }

    private fun equivalente(nombre: String) =
        Normalizer.normalize(nombre, Normalizer.Form.NFKC).replace(Regex("[\\s\\p{Z}]+"), " ").trim().lowercase()

    /** Refuses a name blank, too long or already used by an organization [subject] owns. */
    private fun nombreNuevo(subject: String, nombre: String): String {
        val limpio = nombre.trim()
        if (limpio.isEmpty() || limpio.length > 255) refuse(422, "organization_name_invalid")
        if (de(subject).any { it.miembros[subject] == "OWNER" && equivalente(it.nombre) == equivalente(limpio) }) {
            refuse(409, "organization_name_in_use")
        }
        return limpio
    }

    private fun perfil(actividad: String, proposito: String, paises: List<String>) = JSONObject()
        .put("primaryActivity", actividad).put("shortDescription", actividad.take(255)).put("generalPurpose", proposito)
        .put("businessUnitIds", JSONArray()).put("branchLocationIds", JSONArray())
        .put("approximateSize", JSONObject.NULL).put("countryOrTerritory", paises.firstOrNull() ?: JSONObject.NULL)
        .put("countries", JSONArray(paises))

    private fun perfilJson(org: Organizacion): JSONObject? = org.perfil?.let { JSONObject(it.toString()).put("organizationName", org.nombre) }

    private fun texto(perfil: JSONObject?, clave: String) = perfil?.takeUnless { it.isNull(clave) }?.optString(clave).orEmpty()

    private fun nodoJson(org: Organizacion, nodo: Nodo) = JSONObject()
        .put("id", nodo.id).put("organizationId", org.id).put("type", nodo.tipo).put("name", nodo.nombre)

    /** The nearest location up the tree: the node's own, else its parent's, and so on. */
    private fun ubicacion(org: Organizacion, nodo: Nodo): JSONObject? =
        nodo.ubicacion ?: nodo.padreId?.let { org.nodos[it] }?.let { ubicacion(org, it) }

    private fun estructura(org: Organizacion) = JSONObject().put("version", org.versionEstructura).put("nodos", JSONArray(org.nodos.values.map { nodo ->
        val ubicacion = ubicacion(org, nodo)
        nodoJson(org, nodo).put("parentId", nodo.padreId ?: JSONObject.NULL).put("version", nodo.version)
            .put("ubicacion", ubicacion ?: JSONObject.NULL)
            .put("ubicacionHeredada", nodo.ubicacion == null && ubicacion != null)
            .put("ubicacionGestionada", nodo.ubicacion != null)
            .put("enUso", nodo.usos.isNotEmpty())
    }))

    private fun colaboradores(org: Organizacion): JSONObject {
        fun persona(subject: String) = server.auth.people[subject]
        val duenio = org.propietario
        return JSONObject().put("version", org.versionColaboradores)
            .put("propietario", JSONObject().put("nombre", duenio?.let(::persona)?.name.orEmpty())
                .put("email", duenio?.let(::persona)?.email ?: JSONObject.NULL))
            .put("colaboradores", JSONArray(org.miembros.filterValues { it != "OWNER" }.map { (subject, rol) ->
                JSONObject().put("colaboradorId", colaboradorId(org, subject)).put("nombre", persona(subject)?.name ?: subject)
                    .put("email", persona(subject)?.email ?: JSONObject.NULL).put("rol", rol).put("estado", "ACTIVO")
            }))
            .put("invitaciones", JSONArray(org.invitaciones.values.map { inv ->
                JSONObject().put("invitacionId", inv.id).put("email", inv.email).put("rol", inv.rol)
                    .put("estado", if (inv.expiraAt.isAfter(Instant.now())) inv.estado else "EXPIRED")
                    .put("expiraAt", inv.expiraAt.toString()).put("envioCorreo", "ENVIADO")
            }))
    }

    fun colaboradorId(org: Organizacion, subject: String) = UUID.nameUUIDFromBytes("${org.id}\u0000$subject".toByteArray()).toString()

    /**
     * One write of the organization page: replays the receipt of a requestId already served, checks
     * the expected version against [version], applies [aplicar] (which may return an invitation
     * link) and answers the new version.
     */
    private fun escribir(call: StandInServer.Call, version: (Organizacion) -> Long, accion: String, aplicar: (Organizacion, JSONObject) -> String?): StandInServer.Answer {
        val org = permite(call, call.groups[0], accion)
        val body = call.json()
        val requestId = runCatching { UUID.fromString(body.getString("requestId")).toString() }.getOrNull() ?: refuse(400, "request_id_invalid")
        val recibo = recibos[requestId] ?: run {
            if (body.optLong("expectedVersion", -1) != version(org)) refuse(409, "organization_version_conflict")
            val enlace = aplicar(org, body)
            JSONObject().put("version", version(org)).put("urlInvitacion", enlace ?: JSONObject.NULL).also { recibos[requestId] = it }
        }
        return respuesta(recibo)
    }

    private fun respuesta(body: Any): StandInServer.Answer {
        if (respuestasPerdidas > 0) {
            respuestasPerdidas--
            return StandInServer.json(503, JSONObject().put("cause", "service_unavailable"))
        }
        return StandInServer.json(200, body)
    }

    private fun nodoDe(org: Organizacion, id: String) = org.nodos[id] ?: refuse(404, "node_not_found")

    /** Applies type, name, parent and location of a node write; refuses what the structure can't hold. */
    private fun guardarNodo(org: Organizacion, nodo: Nodo?, body: JSONObject, nuevoId: String = UUID.randomUUID().toString()): Nodo {
        val tipo = body.getString("type").takeIf { it in TIPOS } ?: refuse(422, "node_type_invalid")
        val nombre = body.getString("name").trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: refuse(422, "node_name_invalid")
        val padreId = if (body.isNull("parentId")) null else body.getString("parentId")
        if (padreId != null) {
            val padre = org.nodos[padreId] ?: refuse(422, "node_parent_invalid")
            if (padre.tipo == "EQUIPO" || generateSequence(padre) { p -> p.padreId?.let { org.nodos[it] } }.any { it === nodo }) {
                refuse(422, "node_parent_invalid")
            }
        }
        if (org.nodos.values.any { it !== nodo && it.tipo == tipo && it.padreId == padreId && it.nombre.equals(nombre, true) }) {
            refuse(409, "node_name_duplicate_for_type")
        }
        val ubicacion = body.optJSONObject("ubicacion")
        if (ubicacion != null && ubicacion.getString("pais") !in org.paises) refuse(422, "node_location_country_invalid")
        return (nodo ?: Nodo(nuevoId, tipo, nombre, padreId).also { org.nodos[it.id] = it }).apply {
            this.tipo = tipo; this.nombre = nombre; this.padreId = padreId
            if (body.has("ubicacion")) this.ubicacion = ubicacion
            if (nodo != null) version++
        }
    }

    init {
        server.route("GET", "/api/organizaciones/mis-organizaciones") { call ->
            val subject = call.subject()
            respuesta(JSONArray(de(subject).map { org ->
                val rol = org.miembros.getValue(subject)
                JSONObject()
                    .put("organizacionId", org.id)
                    .put("nombreOrganizacion", org.nombre)
                    .put("rolAcceso", rol)
                    .put("estado", org.estado)
                    .put("permisos", permisos(rol))
            }))
        }
        // The picker's creation: the caller owns the new organization.
        server.route("POST", "/api/organizaciones/crear") { call ->
            val subject = call.subject()
            val org = crear(subject, nombreNuevo(subject, call.json().optString("nombreEmpresa")))
            StandInServer.ok(JSONObject().put("id", org.id).put("activa", org.estado == "ACTIVO").put("nombre", org.nombre))
        }
        // The guided start's creation, with the answers as the profile; a requestId already served
        // answers the same organization, or 409 when it came with another name.
        server.route("POST", "/api/h03b/inicio") { call ->
            val subject = call.subject()
            val body = call.json()
            val requestId = runCatching { UUID.fromString(body.getString("requestId")).toString() }.getOrNull() ?: refuse(400, "request_id_invalid")
            val previo = inicios[requestId]
            val org = if (previo != null) {
                if (previo.first != subject || previo.second != body.optString("organizationName").trim()) refuse(409, "inicio_ya_completado")
                get(previo.third)
            } else {
                val actividad = body.optString("primaryActivity").trim().takeIf { it.isNotEmpty() } ?: refuse(422, "primary_activity_blank")
                val paises = body.optJSONArray("countries")?.let { a -> List(a.length(), a::getString) }
                    ?: listOfNotNull(body.optString("countryOrTerritory").takeIf { it.isNotBlank() })
                crear(subject, nombreNuevo(subject, body.optString("organizationName"))).also { org ->
                    org.perfil = perfil(actividad, body.optString("generalPurpose").ifBlank { actividad }, paises)
                    org.actividadObjetivo = body.optString("actividadObjetivo").takeIf { it.isNotBlank() }
                    inicios[requestId] = Triple(subject, org.nombre, org.id)
                }
            }
            StandInServer.ok(JSONObject().put("organizacionId", org.id).put("nombre", org.nombre))
        }

        // The operations profile and nodes (HttpOperationsRepository).
        val operaciones = "/api/h03b/organizaciones/([^/]+)"
        server.route("GET", "$operaciones/perfil") { call ->
            val org = permite(call, call.groups[0], "leer")
            perfilJson(org)?.let(StandInServer::ok) ?: refuse(404, "f01_profile_not_found")
        }
        server.route("PUT", "$operaciones/perfil") { call ->
            val org = permite(call, call.groups[0], "contexto")
            val body = call.json()
            val claves = body.keys().asSequence().toSet()
            if (claves != PROFILE_KEYS && claves != PROFILE_KEYS + "countries") refuse(400, "profile_contract_keys")
            val nombre = body.getString("organizationName").trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: refuse(422, "organization_name_invalid")
            if (body.getString("primaryActivity").isBlank()) refuse(422, "f01_primary_activity_blank")
            if (!body.has("countries")) body.put("countries", JSONArray(org.paises.ifEmpty { listOfNotNull(body.optString("countryOrTerritory").takeIf { !body.isNull("countryOrTerritory") && it.isNotBlank() }) }))
            org.nombre = nombre
            org.perfil = body.apply { remove("organizationName") }
            org.versionContexto++
            StandInServer.ok(perfilJson(org)!!)
        }
        server.route("GET", "$operaciones/nodos") { call ->
            val org = permite(call, call.groups[0], "leer")
            StandInServer.ok(JSONArray(org.nodos.values.map { nodoJson(org, it) }))
        }
        // Creates or renames a node; an id that is not a UUID is kept as the name-based UUID of it.
        server.route("PUT", "$operaciones/nodos/([^/]+)") { call ->
            val org = permite(call, call.groups[0], "estructura")
            val id = runCatching { UUID.fromString(call.groups[1]).toString() }.getOrNull()
                ?: UUID.nameUUIDFromBytes("${org.id}\u0000${call.groups[1]}".toByteArray()).toString()
            val existente = org.nodos[id]
            val nodo = guardarNodo(org, existente, call.json().put("parentId", existente?.padreId ?: JSONObject.NULL), id)
            org.versionEstructura++
            StandInServer.ok(nodoJson(org, nodo))
        }

        // The organization page (OrganizacionRepository).
        val pagina = "/api/organizaciones/([0-9a-f-]{36})"
        server.route("GET", "$pagina/contexto") { call ->
            val org = permite(call, call.groups[0], "leer")
            val rol = rol(call.subject(), org.id)
            StandInServer.ok(JSONObject().put("version", org.versionContexto).put("rolAcceso", rol).put("permisos", permisos(rol))
                .put("countries", JSONArray(org.paises)).put("actividadObjetivo", org.actividadObjetivo ?: JSONObject.NULL)
                .put("primaryActivity", texto(org.perfil, "primaryActivity")).put("generalPurpose", texto(org.perfil, "generalPurpose"))
                .put("organizationName", org.nombre))
        }
        server.route("GET", "$pagina/estructura") { call -> StandInServer.ok(estructura(permite(call, call.groups[0], "leer"))) }
        server.route("GET", "$pagina/colaboradores") { call -> StandInServer.ok(colaboradores(permite(call, call.groups[0], "leer"))) }
        server.route("PUT", "$pagina/contexto") { call ->
            escribir(call, { it.versionContexto }, "contexto") { org, body ->
                val nombre = body.getString("organizationName").trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: refuse(422, "organization_name_invalid")
                val actividad = body.getString("actividadObjetivo").trim().takeIf { it.isNotEmpty() && it.length <= 4000 } ?: refuse(422, "organization_activity_invalid")
                val paises = body.getJSONArray("countries").let { a -> List(a.length(), a::getString) }
                if (paises.isEmpty() || paises.toSet().size != paises.size) refuse(422, "organization_countries_invalid")
                org.nombre = nombre
                org.actividadObjetivo = actividad
                val perfil = org.perfil ?: perfil(actividad.take(255), actividad, paises)
                org.perfil = perfil.put("countries", JSONArray(paises)).put("countryOrTerritory", paises.first())
                org.versionContexto++
                null
            }
        }
        server.route("POST", "$pagina/estructura/nodos") { call ->
            escribir(call, { it.versionEstructura }, "estructura") { org, body -> guardarNodo(org, null, body); org.versionEstructura++; null }
        }
        server.route("PUT", "$pagina/estructura/nodos/([0-9a-f-]{36})") { call ->
            escribir(call, { it.versionEstructura }, "estructura") { org, body ->
                guardarNodo(org, nodoDe(org, call.groups[1]), body); org.versionEstructura++; null
            }
        }
        server.route("POST", "$pagina/estructura/nodos/([0-9a-f-]{36})/eliminar") { call ->
            escribir(call, { it.versionEstructura }, "estructura") { org, _ ->
                val nodo = nodoDe(org, call.groups[1])
                if (org.nodos.values.any { it.padreId == nodo.id }) refuse(409, "node_has_children")
                if (nodo.usos.isNotEmpty()) refuse(409, "node_in_use")
                org.nodos -= nodo.id
                org.versionEstructura++
                null
            }
        }
        server.route("POST", "$pagina/invitaciones") { call ->
            escribir(call, { it.versionColaboradores }, "colaboradores") { org, body ->
                val email = body.getString("email").trim().lowercase()
                if (email.length > 254 || !Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) refuse(422, "invitation_email_invalid")
                val rol = body.getString("rol").takeIf { it == "GESTOR" || it == "OBSERVADOR" } ?: refuse(422, "invitation_role_invalid")
                val yaEsta = org.miembros.keys.any { server.auth.people[it]?.email.equals(email, true) } ||
                    org.invitaciones.values.any { it.email == email }
                if (yaEsta) refuse(422, "collaborator_email_invalid")
                val invitacion = Invitacion(UUID.randomUUID().toString(), email, rol)
                org.invitaciones[invitacion.id] = invitacion
                org.versionColaboradores++
                invitacion.url
            }
        }
        server.route("POST", "$pagina/invitaciones/([0-9a-f-]{36})/(reenviar|revocar)") { call ->
            escribir(call, { it.versionColaboradores }, "colaboradores") { org, _ ->
                val invitacion = org.invitaciones[call.groups[1]] ?: refuse(404, "invitation_not_found")
                org.versionColaboradores++
                if (call.groups[2] == "revocar") {
                    org.invitaciones -= invitacion.id
                    null
                } else {
                    invitacion.token = nuevoToken()
                    invitacion.estado = "PENDING"
                    invitacion.expiraAt = Instant.now().plus(7, ChronoUnit.DAYS)
                    invitacion.url
                }
            }
        }
        server.route("POST", "$pagina/colaboradores/([0-9a-f-]{36})/revocar") { call ->
            escribir(call, { it.versionColaboradores }, "colaboradores") { org, _ ->
                val subject = org.miembros.keys.firstOrNull { it != org.propietario && colaboradorId(org, it) == call.groups[1] }
                    ?: refuse(404, "collaborator_not_found")
                org.miembros -= subject
                org.versionColaboradores++
                null
            }
        }
        // The invited person follows the link of the pending invitation sent to {"email"} and becomes a member.
        server.route("POST", "/stand-in/invitaciones/aceptar") { call ->
            val email = call.json().getString("email").trim().lowercase()
            val persona = server.auth.people.values.firstOrNull { it.email.equals(email, true) } ?: refuse(404, "person_not_found")
            val pendientes = todas.values.flatMap { org -> org.invitaciones.values.filter { it.email == email }.map { org to it } }
                .filter { (_, inv) -> inv.estado == "PENDING" && inv.expiraAt.isAfter(Instant.now()) }
            if (pendientes.isEmpty()) refuse(404, "invitation_not_found")
            pendientes.forEach { (_, inv) -> aceptarInvitacion(inv.token, persona.subject) }
            StandInServer.ok(JSONArray(pendientes.map { (org, inv) -> JSONObject().put("organizacionId", org.id).put("rol", inv.rol) }))
        }

        // The organization's logo.
        server.route("GET", "/api/h04/organizaciones/([^/]+)/logo") { call ->
            val org = permite(call, call.groups[0], "leer")
            StandInServer.ok(JSONObject().put("version", org.versionLogo).put("logo", org.logo ?: JSONObject.NULL))
        }
        server.route("PUT", "/api/h04/organizaciones/([^/]+)/logo") { call ->
            val org = permite(call, call.groups[0], "logo")
            val body = call.json()
            if (body.optLong("expectedVersion", -1) != org.versionLogo) refuse(409, "logo_version_conflict")
            val logo = body.optJSONObject("logo")
            if (logo != null) {
                val bytes = runCatching { Base64.getDecoder().decode(logo.getString("base64")) }.getOrNull()
                if (logo.optString("mime") !in setOf("image/png", "image/jpeg") || bytes == null || bytes.size !in 1..262_144) {
                    refuse(422, "logo_invalid")
                }
            }
            org.logo = logo?.let { JSONObject().put("mime", it.getString("mime")).put("base64", it.getString("base64")) }
            org.versionLogo++
            StandInServer.ok(JSONObject().put("version", org.versionLogo).put("logo", org.logo ?: JSONObject.NULL))
        }
    }

    companion object {
        val TIPOS = setOf("UNIDAD_NEGOCIO", "SUCURSAL_UBICACION", "AREA_DEPARTAMENTO", "EQUIPO")
        val PROFILE_KEYS = setOf(
            "organizationName", "primaryActivity", "shortDescription", "generalPurpose",
            "businessUnitIds", "branchLocationIds", "approximateSize", "countryOrTerritory",
        )

        private fun nuevoToken() = UUID.randomUUID().toString().replace("-", "")

        fun permisos(rol: String): JSONObject {
            val gestiona = rol != "OBSERVADOR"
            val owner = rol == "OWNER"
            return JSONObject()
                .put("ver", true)
                .put("gestionarPuestos", gestiona)
                .put("gestionarVacantes", gestiona)
                .put("gestionarProcesos", gestiona)
                .put("editarEstructura", gestiona)
                .put("editarContexto", owner)
                .put("editarLogo", owner)
                .put("gestionarColaboradores", owner)
        }
    }
}
