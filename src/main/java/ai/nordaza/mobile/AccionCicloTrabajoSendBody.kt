/*
 * Sends accion using the journaled expectedVersion, else the given version, else the server
 * revision for puesto, otherwise 0.
 */
package ai.nordaza.mobile

import org.json.JSONObject

internal suspend fun accionCicloTrabajoSendBody(
    api: CicloTrabajoHttp,
    kind: String,
    id: String,
    version: Long?,
    accion: String,
): JSONObject {
    val expected = api.pendiente(kind, id)?.getLong("expectedVersion") ?: version ?: if (kind == "puesto") api.revision(id) else 0L
    return api.cambiar(kind, id, expected, accion)
}
