/*
 * Fetches a vacante's state as JSON through CicloTrabajoHttp.
 */
package ai.nordaza.mobile

import org.json.JSONObject

internal suspend fun estadoVacanteResult(
    api: CicloTrabajoHttp,
    id: String,
): JSONObject = api.estadoVacante(id)
