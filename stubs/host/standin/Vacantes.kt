// Stand-in for the back end of vacancies (api.empresa.example/api/h05/organizaciones/{org}/vacantes),
// kept in memory: the preparation of a vacancy from a confirmed position (with the destinations of
// the organization's structure and its countries, both kept by Organizaciones), the vacancies
// saved under the id the app chose (a repeated request returns the same vacancy; a new destination
// joins the structure) and each vacancy's active state (the work cycle's /estado). The positions
// themselves are served by Puestos, the city search by Ciudades.
package standin

import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Vacantes(private val server: StandInServer) {
    /** A saved vacancy: the request that made it, the position's description as confirmed then, its active state. */
    class Vacante(
        val id: String,
        val organizacionId: String,
        val puestoId: String,
        val nombrePuesto: String,
        val revisionConfirmada: Long,
        val descripcion: JSONObject,
        val solicitud: JSONObject,
        val nodos: List<Organizaciones.Nodo>,
        val creada: Instant,
    ) {
        var activa = true
        var version = 0L
        /** The requestId of the last state change, answered again when it is repeated. */
        var ultimoCambio: String? = null
        val estado get() = if (activa) "PREPARACION" else "INACTIVA"
        val plazas get() = solicitud.getInt("plazas")
    }

    val todas = linkedMapOf<String, Vacante>()

    /** How many of the next creations are saved but their answer lost on the way back (503), for retries. */
    var respuestasPerdidas = 0

    /** Saves a vacancy of a confirmed position in the existing destination [nodoId], as the app's creation does. */
    fun guardar(
        organizacionId: String,
        puestoId: String,
        nodoId: String,
        modalidad: String = "PRESENCIAL",
        plazas: Int = 1,
        tipoContrato: String = "PERMANENTE",
        ubicacion: JSONObject? = null,
    ): Vacante = synchronized(server) {
        val puesto = puestoConfirmado(organizacionId, puestoId)
        crear(organizacionId, JSONObject().put("requestId", UUID.randomUUID().toString()).put("puestoId", puestoId)
            .put("revisionConfirmada", puesto.revisionConfirmada).put("nodoIds", JSONArray().put(nodoId))
            .put("nuevaUbicacion", JSONObject.NULL).put("versionContrato", 3).put("modalidad", modalidad)
            .put("nuevoNodo", JSONObject.NULL).put("ubicacionNodo", ubicacion ?: JSONObject.NULL).put("plazas", plazas)
            .put("tipoContrato", tipoContrato).put("duracion", JSONObject.NULL).put("fechaIncorporacion", JSONObject.NULL)
            .put("condicionesParticulares", ""))
    }

    fun de(organizacionId: String) = todas.values.filter { it.organizacionId == organizacionId }.sortedByDescending { it.creada }

    /** The vacancies of a position that still take processes, for the work cycle of positions. */
    fun activasDePuesto(puestoId: String) = todas.values.filter { it.puestoId == puestoId && it.activa }

    /** The vacancy [id] of organization [org], or a 404. */
    fun del(org: String, id: String): Vacante = todas[id]?.takeIf { it.organizacionId == org }
        ?: refuse(404, "vacante_not_found")

    /** The countries a vacancy of this position may be placed in: the organization's, else those of the position's context. */
    fun paises(org: String, descripcion: JSONObject): List<String> {
        val contexto = descripcion.optJSONObject("contexto") ?: JSONObject()
        val declarados = contexto.optJSONArray("paises")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty() +
            listOfNotNull(contexto.optString("pais").ifBlank { null })
        return server.organizaciones[org].paises.ifEmpty { declarados }.distinct()
    }

    /** A destination of the organization's structure with its location, its own or the nearest one up the tree. */
    fun nodoJson(org: String, n: Organizaciones.Nodo): JSONObject {
        val nodos = server.organizaciones[org].nodos
        val ubicacion = generateSequence(n) { it.padreId?.let(nodos::get) }.firstNotNullOfOrNull { it.ubicacion }
        return JSONObject().put("id", n.id).put("name", n.nombre).put("type", n.tipo).put("ubicacion", ubicacion ?: JSONObject.NULL)
    }

    fun resumen(v: Vacante): JSONObject = JSONObject()
        .put("vacanteId", v.id).put("puestoId", v.puestoId).put("nombrePuesto", v.nombrePuesto)
        .put("plazas", v.plazas).put("tipoContrato", v.solicitud.getString("tipoContrato"))
        .put("nodos", JSONArray(v.nodos.map { nodoJson(v.organizacionId, it) })).put("createdAt", v.creada.toString())
        .put("modalidad", v.solicitud.opt("modalidad") ?: JSONObject.NULL)
        .put("versionContrato", v.solicitud.optInt("versionContrato", 1))

    /** The saved vacancy as the app reads it (VacanteJson.guardada). */
    fun guardada(v: Vacante): JSONObject = resumen(v)
        .put("estado", v.estado).put("revisionConfirmada", v.revisionConfirmada).put("descripcion", v.descripcion)
        .put("duracion", v.solicitud.opt("duracion") ?: JSONObject.NULL)
        .put("fechaIncorporacion", v.solicitud.opt("fechaIncorporacion") ?: JSONObject.NULL)
        .put("condicionesParticulares", v.solicitud.optString("condicionesParticulares"))

    private fun estadoJson(v: Vacante) = JSONObject().put("vacanteId", v.id).put("activa", v.activa)
        .put("estado", v.estado).put("version", v.version)

    private fun rol(call: StandInServer.Call, org: String, gestiona: Boolean = false): String =
        server.organizaciones.rol(call.subject(), org).also {
            if (gestiona && it == "OBSERVADOR") refuse(403, "organization_permission_denied")
        }

    /** The position [puestoId] if a vacancy can be prepared from its confirmed description, else a 409. */
    private fun puestoConfirmado(org: String, puestoId: String): Puestos.Puesto {
        val puesto = server.puestos.del(org, puestoId)
        if (!puesto.puedeCrearVacante || puesto.revision != puesto.revisionConfirmada) refuse(409, "puesto_description_unconfirmed")
        return puesto
    }

    private fun validarUbicacion(u: JSONObject, paises: List<String>) {
        val lat = u.getDouble("latitud")
        val lon = u.getDouble("longitud")
        if (listOf("pais", "ciudad", "region").any { u.getString(it).isBlank() } || lat !in -90.0..90.0 || lon !in -180.0..180.0 ||
            (u.optString("precision") == "CIUDAD" && u.optString("ciudadId").isBlank())
        ) refuse(422, "location_invalid")
        if (paises.isNotEmpty() && u.getString("pais") !in paises) refuse(422, "location_country_invalid")
    }

    /** Validates a creation request against the position and the organization's destinations, then saves it. */
    private fun crear(org: String, body: JSONObject): Vacante {
        val id = UUID.fromString(body.getString("requestId")).toString()
        todas[id]?.let { previa ->
            // The same request sent again (a retry) gets the vacancy it made; another body under that id is refused.
            if (previa.organizacionId != org || previa.solicitud.toString() != body.toString()) refuse(409, "request_id_conflict")
            return previa
        }
        val puesto = puestoConfirmado(org, body.getString("puestoId"))
        if (body.getLong("revisionConfirmada") != puesto.revisionConfirmada) refuse(409, "puesto_revision_changed")
        val version = body.optInt("versionContrato", 1)
        val modalidad = if (version >= 2) body.getString("modalidad").also { if (it !in MODALIDADES) refuse(422, "modalidad_invalid") } else null
        val requiereUbicacion = modalidad != "REMOTO"
        val paises = paises(org, puesto.data)
        val nuevo = if (version >= 2) body.optJSONObject("nuevoNodo")
        else body.optJSONObject("nuevaUbicacion")?.let { JSONObject(it.toString()).put("tipo", "SUCURSAL_UBICACION") }
        val ids = body.getJSONArray("nodoIds").let { a -> (0 until a.length()).map(a::getString) }
        val estructura = server.organizaciones[org].nodos
        val destino: Organizaciones.Nodo = if (nuevo != null) {
            if (ids.isNotEmpty()) refuse(422, "destination_ambiguous")
            val nombre = nuevo.getString("nombre").trim()
            if (nombre.isEmpty() || nombre.length > 160) refuse(422, "node_name_invalid")
            val tipo = nuevo.getString("tipo").also { if (it !in TIPOS_NODO) refuse(422, "node_type_invalid") }
            if (estructura.values.any { it.tipo == tipo && it.padreId == null && it.nombre.equals(nombre, ignoreCase = true) }) {
                refuse(409, "node_name_duplicate_for_type")
            }
            Organizaciones.Nodo(UUID.randomUUID().toString(), tipo, nombre, null)
                .apply { ubicacion = nuevo.optJSONObject("ubicacion")?.also { validarUbicacion(it, paises) } }
        } else {
            val nodo = ids.singleOrNull()?.let(estructura::get) ?: refuse(409, "node_not_found")
            body.optJSONObject("ubicacionNodo")?.let { validarUbicacion(it, paises) }
            nodo
        }
        if (modalidad != null && (destino.tipo == "SUCURSAL_UBICACION") != requiereUbicacion) refuse(422, "node_type_incompatible")
        val ubicacionNodo = if (nuevo == null) body.optJSONObject("ubicacionNodo") else null
        if (modalidad != null && requiereUbicacion && nodoJson(org, destino).isNull("ubicacion") && ubicacionNodo == null) refuse(422, "location_required")
        if (body.getInt("plazas") !in 1..999) refuse(422, "plazas_invalid")
        val contrato = body.getString("tipoContrato").also { if (it !in CONTRATOS) refuse(422, "contract_type_invalid") }
        val duracion = body.optJSONObject("duracion")
        if ((contrato == "TEMPORAL") != (duracion != null) ||
            duracion != null && (duracion.getInt("cantidad") !in 1..999 || duracion.getString("unidad") !in setOf("DIAS", "SEMANAS", "MESES"))
        ) refuse(422, "duration_invalid")
        if (!body.isNull("fechaIncorporacion") && runCatching { LocalDate.parse(body.getString("fechaIncorporacion")) }.isFailure) refuse(422, "start_date_invalid")
        if (body.optString("condicionesParticulares").length > 2000) refuse(422, "conditions_too_long")
        // Valid: the new destination joins the structure, an office without a location takes the one given.
        val organizacion = server.organizaciones[org]
        if (destino.id !in estructura) {
            estructura[destino.id] = destino
            organizacion.versionEstructura++
        } else if (destino.ubicacion == null && ubicacionNodo != null && destino.tipo == "SUCURSAL_UBICACION" &&
            nodoJson(org, destino).isNull("ubicacion")
        ) {
            destino.ubicacion = ubicacionNodo
            destino.version++
            organizacion.versionEstructura++
        }
        destino.usos += "vacante:$id"
        return Vacante(id, org, puesto.id, puesto.nombre, puesto.revision, JSONObject(puesto.data.toString()), body,
            listOf(destino), server.procesos.ahora()).also { todas[it.id] = it }
    }

    init {
        val base = "/api/h05/organizaciones/([^/]+)/vacantes"
        server.route("GET", base) { call ->
            rol(call, call.groups[0])
            StandInServer.ok(JSONArray(de(call.groups[0]).map(::resumen)))
        }
        server.route("POST", base) { call ->
            rol(call, call.groups[0], gestiona = true)
            val vacante = crear(call.groups[0], call.json())
            if (respuestasPerdidas > 0) {
                respuestasPerdidas--
                refuse(503, "service_unavailable")
            }
            StandInServer.ok(guardada(vacante))
        }
        server.route("GET", "$base/preparacion/($ID)") { call ->
            val (org, puestoId) = call.groups
            rol(call, org, gestiona = true)
            val puesto = puestoConfirmado(org, puestoId)
            StandInServer.ok(JSONObject().put("puestoId", puesto.id).put("revisionActual", puesto.revision)
                .put("revisionConfirmada", puesto.revisionConfirmada).put("descripcion", puesto.data)
                .put("nodos", JSONArray(server.organizaciones[org].nodos.values.map { nodoJson(org, it) }))
                .put("paises", JSONArray(paises(org, puesto.data))))
        }
        server.route("GET", "$base/($ID)") { call ->
            rol(call, call.groups[0])
            StandInServer.ok(guardada(del(call.groups[0], call.groups[1])))
        }
        server.route("GET", "$base/($ID)/estado") { call ->
            rol(call, call.groups[0])
            StandInServer.ok(estadoJson(del(call.groups[0], call.groups[1])))
        }
        // Activates or deactivates a vacancy; one with an open process can't be deactivated.
        server.route("POST", "$base/($ID)/estado") { call ->
            val (org, id) = call.groups
            rol(call, org, gestiona = true)
            val vacante = del(org, id)
            val body = call.json()
            val requestId = UUID.fromString(body.getString("requestId")).toString()
            if (requestId != vacante.ultimoCambio) {
                if (body.getLong("expectedVersion") != vacante.version) refuse(409, "version_conflict")
                val activa = body.getBoolean("activa")
                if (!activa && server.procesos.abiertosDeVacante(id).isNotEmpty()) refuse(409, "vacancy_has_active_processes")
                vacante.activa = activa
                vacante.version++
                vacante.ultimoCambio = requestId
            }
            StandInServer.ok(estadoJson(vacante))
        }
    }

    companion object {
        const val ID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        private val MODALIDADES = setOf("PRESENCIAL", "HIBRIDO", "REMOTO")
        private val TIPOS_NODO = setOf("UNIDAD_NEGOCIO", "SUCURSAL_UBICACION", "AREA_DEPARTAMENTO", "EQUIPO")
        private val CONTRATOS = setOf("PERMANENTE", "TEMPORAL", "POR_OBRA", "INDEPENDIENTE")

        fun refuse(status: Int, cause: String): Nothing = throw StandInServer.Refusal(status, JSONObject().put("cause", cause))
    }
}
