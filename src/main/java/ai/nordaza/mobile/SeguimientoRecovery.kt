/*
 * Keeps one JSON-encoded follow-up request per process, under a key built from subject,
 * organization and process id. Other subjects or organizations on the device therefore read
 * separate entries. Writes commit synchronously and throw when the commit fails.
 */
package ai.nordaza.mobile

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the pending follow-up request of each process, per subject and organization, in
 * app-private preferences until the server confirms it.
 */
internal class SeguimientoRecovery(
    context: Context,
    private val subject: String,
    private val organizationId: String,
) : SeguimientoJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_seguimiento_recovery",
        Context.MODE_PRIVATE,
    )

    /**
     * For example, subject u1, organization o1 and process p7 give the key "u1:o1:p7".
     */
    private fun key(procesoId: String) = "$subject:$organizationId:$procesoId"

    override fun leer(proceso: String): SolicitudSeguimiento? =
        preferences.getString(key(proceso), null)?.let {
            // Malformed stored text is not caught here, so the JSONObject parsing error reaches
            // the caller.
            SeguimientoEntrevistasJson.recuperar(JSONObject(it))
        }

    override fun guardar(value: SolicitudSeguimiento) {
        check(
            preferences.edit()
                .putString(key(value.procesoId), SeguimientoEntrevistasJson.recuperar(value).toString())
                .commit(),
        ) { "followup_recovery_failed" }
    }

    override fun limpiar(proceso: String) {
        check(preferences.edit().remove(key(proceso)).commit()) { "followup_recovery_failed" }
    }
}
