/*
 * Keeps at most one pending hierarchy request per subject and organization in private shared
 * preferences, where it can be read back, replaced or cleared.
 */
package ai.nordaza.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

internal class JerarquiaRecovery(
    context: Context,
    org: String,
    subject: String,
) : JerarquiaJournal {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "nordaza_jerarquia_recovery",
            Context.MODE_PRIVATE,
        )
    /**
     * The subject comes first, then the organization: subject "s" and org "o" give key "s:o".
     */
    private val key = "$subject:$org"

    override fun leer(): SolicitudJerarquia? =
        prefs.getString(key, null)?.let { JerarquiaJson.recuperar(JSONObject(it)) }

    override fun guardar(value: SolicitudJerarquia) {
        // commit() writes synchronously and reports failure; a failure becomes an exception, so a
        // lost save is never silent.
        val committed =
            prefs.edit()
                .putString(
                    key,
                    JSONObject()
                        .put("puestoId", value.puestoId)
                        .put("body", JerarquiaJson.solicitud(value))
                        .toString(),
                ).commit()
        if (!committed) throw IllegalStateException("hierarchy_recovery_failed")
    }

    override fun limpiar() {
        if (!prefs.edit().remove(key).commit()) {
            throw IllegalStateException("hierarchy_recovery_failed")
        }
    }
}
