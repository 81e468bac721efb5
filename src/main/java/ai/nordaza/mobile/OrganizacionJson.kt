/*
 * Turns the organization server's JSON answers into the screen's data classes, and rejects
 * anything of the wrong shape by throwing. A failed require, an unknown enum name in valueOf, a
 * malformed UUID or a missing key in the JSONObject getters all throw. Inside the controller's
 * runCatching, a bad answer therefore becomes an error message instead of partial data. contexto
 * checks the server's permission flags against accesoOrganizacion for the parsed role. estructura
 * checks each node's organization, unique ids and parent links, and enlaceInvitacion accepts only
 * one link shape. The object keeps no state.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import ai.nordaza.domain.OrganizationalNodeType
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OrganizacionJson {
    fun contexto(value: JSONObject): DatosContextoOrganizacion {
        val version = value.getLong("version")
        require(version >= 0)
        // An unknown role name makes valueOf throw IllegalArgumentException.
        val rol = OrganizationRole.valueOf(value.getString("rolAcceso"))
        val permissions = value.getJSONObject("permisos")
        // The server-reported permissions must match what the role grants locally.
        val expected = mapOf(
            "ver" to true,
            "gestionarPuestos" to accesoOrganizacion(rol, "puestos"),
            "gestionarVacantes" to accesoOrganizacion(rol, "vacantes"),
            "gestionarProcesos" to accesoOrganizacion(rol, "procesos"),
            "editarEstructura" to accesoOrganizacion(rol, "estructura"),
            "editarContexto" to accesoOrganizacion(rol, "contexto"),
            "editarLogo" to accesoOrganizacion(rol, "logo"),
            "gestionarColaboradores" to accesoOrganizacion(rol, "colaboradores")
        )
        // Every expected flag must be present as a real JSON boolean with the same value the role
        // grants. A missing key makes get throw, and a string "true" fails the type check. Keys
        // outside this map are ignored. For OBSERVADOR, editarContexto must be false and ver true.
        require(expected.all { (key, active) -> permissions.get(key) is Boolean && permissions.getBoolean(key) == active })
        val countriesJson = value.getJSONArray("countries")
        val paises = (0 until countriesJson.length()).map(countriesJson::getString)
        // Duplicate countries are rejected: ["CL","CL"] gives a set of size 1 against a list of
        // size 2.
        require(paises.size <= 250 && paises.toSet().size == paises.size)
        val objetivo =
            if (value.isNull("actividadObjetivo")) null else value.getString("actividadObjetivo")
        // If the unified field is null or blank, the text is built from the two older fields.
        // optString gives "" when a field is missing.
        val texto = textoActividadObjetivo(
            objetivo,
            value.optString("primaryActivity"),
            value.optString("generalPurpose")
        )
        // The limits apply to the combined text, so two separate fields can together exceed 4000
        // and fail here.
        require(texto.length <= 4000 && value.getString("organizationName").length <= 255)
        return DatosContextoOrganizacion(
            version,
            value.getString("organizationName"),
            texto,
            paises,
            rol
        )
    }

    fun estructura(value: JSONObject, organization: String): EstructuraOrganizacion {
        val version = value.getLong("version")
        require(version >= 0)
        val array = value.getJSONArray("nodos")
        // Ids are run through UUID.fromString and back, which rejects malformed ids and stores
        // them in one canonical text form. Later string comparisons of id and parentId rely on
        // that.
        val nodes = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Each node must carry the organization id the caller asked for.
            require(item.getString("organizationId") == organization)
            NodoOrganizacion(
                id = UUID.fromString(item.getString("id")).toString(),
                parentId =
                    if (item.isNull("parentId")) {
                        null
                    } else {
                        UUID.fromString(item.getString("parentId")).toString()
                    },
                tipo = item.getString("type").also(OrganizationalNodeType::valueOf),
                version = item.getLong("version").also { require(it >= 0) },
                nombre = item.getString("name"),
                ubicacion = item.optJSONObject("ubicacion")?.let(VacanteJson::geo),
                ubicacionHeredada = item.getBoolean("ubicacionHeredada"),
                ubicacionGestionada = item.getBoolean("ubicacionGestionada"),
                enUso = item.optBoolean("enUso")
            )
        }
        // The structure is limited to 2,000 nodes, with no repeated id.
        require(nodes.size <= 2_000 && nodes.map(NodoOrganizacion::id).toSet().size == nodes.size)
        // Every parent reference must point to a node in the same structure.
        require(nodes.all { it.parentId == null || nodes.any { parent -> parent.id == it.parentId } })
        return EstructuraOrganizacion(version, nodes)
    }

    fun colaboradores(value: JSONObject): ColaboradoresOrganizacion {
        val owner = value.getJSONObject("propietario")
        val rows = value.getJSONArray("colaboradores")
        val invitations = value.getJSONArray("invitaciones")
        // Collaborator roles are limited to GESTOR and OBSERVADOR. A null email becomes "".
        val colaboradores = (0 until rows.length()).map { index ->
            rows.getJSONObject(index).let { item ->
                ColaboradorOrganizacion(
                    id = UUID.fromString(item.getString("colaboradorId")).toString(),
                    nombre = item.optString("nombre"),
                    email = if (item.isNull("email")) "" else item.getString("email"),
                    rol = item.getString("rol").also { require(it in setOf("GESTOR", "OBSERVADOR")) },
                    estado = item.getString("estado")
                )
            }
        }
        // Invitations take the same role check, and unlike collaborators their email is required.
        val invitaciones = (0 until invitations.length()).map { index ->
            invitations.getJSONObject(index).let { item ->
                InvitacionOrganizacion(
                    id = UUID.fromString(item.getString("invitacionId")).toString(),
                    email = item.getString("email"),
                    rol = item.getString("rol").also { require(it in setOf("GESTOR", "OBSERVADOR")) },
                    estado = item.getString("estado"),
                    expira = item.getString("expiraAt"),
                    envioCorreo = item.getString("envioCorreo")
                )
            }
        }
        return ColaboradoresOrganizacion(
            version = value.getLong("version").also { require(it >= 0) },
            propietarioNombre = owner.optString("nombre"),
            propietarioEmail = if (owner.isNull("email")) "" else owner.getString("email"),
            colaboradores = colaboradores,
            invitaciones = invitaciones
        )
    }

    // Accepts only invitation links of the expected origin and query shape; returns the link unchanged.
    @Throws(URISyntaxException::class)
    fun enlaceInvitacion(value: String): String {
        // The URI constructor throws URISyntaxException on a malformed link. A port of -1 means
        // the link names no explicit port.
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.host == "hiring.example" &&
                uri.path == "/contratantes/index.html" &&
                uri.fragment == null &&
                uri.userInfo == null &&
                uri.port == -1
        )
        // Every query part must contain '='. A link with no query becomes "", which splits to one
        // part with no '=' and fails.
        val pairs =
            (uri.rawQuery ?: "").split('&').map { part -> part.split('=', limit = 2).also { require(it.size == 2) }.let { it[0] to it[1] } }
        // Repeated keys are rejected here because toMap would quietly keep the last one.
        require(pairs.size == pairs.map(Pair<String, String>::first).toSet().size)
        val query = pairs.toMap()
        // The query must hold exactly these two keys.
        require(query.keys == setOf("vista", "invitacion") && query["vista"] == "invitacion")
        val token = query["invitacion"].orEmpty()
        // The raw token must be non-empty and use only letters, digits, '_' and '-'. A
        // percent-encoded character fails.
        require(Regex("[A-Za-z0-9_-]+").matches(token))
        return value
    }
}
