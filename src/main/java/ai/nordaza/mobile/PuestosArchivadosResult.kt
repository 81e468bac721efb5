/*
 * Fetches archived puestos as JSON objects through CicloTrabajoHttp.archivados.
 */
package ai.nordaza.mobile

import org.json.JSONObject

internal suspend fun puestosArchivadosResult(
    api: CicloTrabajoHttp,
): List<JSONObject> = api.archivados()
