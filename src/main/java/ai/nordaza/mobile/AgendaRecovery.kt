package ai.nordaza.mobile

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the pending agenda request of each process, per subject and organization, in app-private
 * preferences until the server confirms it.
 */
internal class AgendaRecovery(
    context: Context,
    private val subject: String,
    private val organizationId: String,
) : AgendaJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_agenda_recovery",
        Context.MODE_PRIVATE,
    )

    private fun key(procesoId: String) = "$subject:$organizationId:$procesoId"

    override fun leer(procesoId: String): SolicitudAgenda? =
        preferences.getString(key(procesoId), null)?.let {
            val json = JSONObject(it)
            SolicitudAgenda(
                requestId = json.getString("requestId"),
                procesoId = json.getString("procesoId"),
                expectedVersion = json.getLong("expectedVersion"),
                borrador = AgendaEntrevistasJson.borrador(json.getJSONObject("borrador")),
            )
        }

    /**
     * commit() writes synchronously; a failed write throws, so the request is never sent unsaved.
     */
    @Throws(JSONException::class)
    override fun guardar(value: SolicitudAgenda) {
        val json = JSONObject()
            .put("requestId", value.requestId)
            .put("procesoId", value.procesoId)
            .put("expectedVersion", value.expectedVersion)
            .put("borrador", AgendaEntrevistasJson.borrador(value.borrador))
        check(preferences.edit().putString(key(value.procesoId), json.toString()).commit()) {
            "agenda_recovery_failed"
        }
    }

    override fun limpiar(procesoId: String) {
        check(preferences.edit().remove(key(procesoId)).commit()) { "agenda_recovery_failed" }
    }
}
