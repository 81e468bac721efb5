// Stand-in for the organizations back end: who belongs to which organization and with what role,
// kept in memory, and the list each signed-in person may use.
package standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Organizaciones(private val server: StandInServer) {
    class Organizacion(val id: String, var nombre: String, val miembros: MutableMap<String, String>, var estado: String = "ACTIVO")

    val todas = linkedMapOf<String, Organizacion>()

    /** Adds an organization with [subject] as a member of the given role. */
    fun crear(subject: String, nombre: String, rol: String = "OWNER"): Organizacion = synchronized(server) {
        Organizacion(UUID.randomUUID().toString(), nombre, linkedMapOf(subject to rol)).also { todas[it.id] = it }
    }

    fun de(subject: String) = todas.values.filter { subject in it.miembros }

    fun rol(subject: String, id: String): String = todas[id]?.miembros?.get(subject)
        ?: throw StandInServer.Refusal(403, JSONObject().put("cause", "organization_permission_denied"))

    init {
        server.route("GET", "/api/organizaciones/mis-organizaciones") { call ->
            val subject = call.subject()
            StandInServer.ok(JSONArray(de(subject).map { org ->
                val rol = org.miembros.getValue(subject)
                JSONObject()
                    .put("organizacionId", org.id)
                    .put("nombreOrganizacion", org.nombre)
                    .put("rolAcceso", rol)
                    .put("estado", org.estado)
                    .put("permisos", permisos(rol))
            }))
        }
    }

    companion object {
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
