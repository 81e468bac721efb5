/*
 * Keeps one RecuperacionProceso per subject and organization as JSON text in private shared
 * preferences, converting both ways through ProcesosJson.
 */
package ai.nordaza.mobile

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

internal class ProcesosRecovery(
    context: Context,
    organizationId: String,
    subject: String,
) : ProcesosJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_procesos_recovery",
        Context.MODE_PRIVATE,
    )
    /**
     * Combining subject and organization keeps records of different users or organizations apart.
     */
    private val key = "$subject:$organizationId"

    /**
     * Stored text that is not valid JSON makes JSONObject throw JSONException.
     */
    override fun leer(): RecuperacionProceso? =
        preferences.getString(key, null)?.let { ProcesosJson.recovery(JSONObject(it)) }

    @Throws(JSONException::class)
    override fun guardar(value: RecuperacionProceso) {
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException "process_recovery_failed".
        check(
            preferences.edit()
                .putString(key, ProcesosJson.recovery(value).toString())
                .commit(),
        ) { "process_recovery_failed" }
    }

    override fun limpiar() {
        check(preferences.edit().remove(key).commit()) { "process_recovery_failed" }
    }
}
