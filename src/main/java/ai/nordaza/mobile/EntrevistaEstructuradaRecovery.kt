/*
 * Keeps one recovery snapshot per key in a single preferences file. guardar encodes the snapshot
 * with EntrevistaEstructuradaJson, leer decodes it back and limpiar removes it. Both writes commit
 * synchronously and throw IllegalStateException("interview_recovery_failed") when the commit
 * reports failure.
 */
package ai.nordaza.mobile

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the interview draft and its pending save for each process and application, per subject
 * and organization, in app-private preferences.
 */
internal class EntrevistaEstructuradaRecovery(
    context: Context,
    private val subject: String,
    private val organizationId: String,
) : EntrevistaEstructuradaJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_entrevista_recovery",
        Context.MODE_PRIVATE,
    )

    /**
     * Subject and organization come first, so drafts saved under another account or organization
     * never share a key with this one.
     */
    private fun key(proceso: String, aplicacion: String) = "$subject:$organizationId:$proceso:$aplicacion"

    override fun leer(proceso: String, aplicacion: String): RecuperacionEstructurada? =
        preferences.getString(key(proceso, aplicacion), null)?.let {
            // A stored string that is not valid JSON makes JSONObject throw here, and nothing
            // catches it.
            EntrevistaEstructuradaJson.recuperar(JSONObject(it))
        }

    override fun guardar(value: RecuperacionEstructurada) {
        // commit, unlike apply, returns whether the write reached storage, so the check can fail
        // before guardar returns.
        check(
            preferences.edit()
                .putString(
                    key(value.procesoId, value.aplicacionId),
                    EntrevistaEstructuradaJson.recuperar(value).toString(),
                )
                .commit(),
        ) { "interview_recovery_failed" }
    }

    override fun limpiar(proceso: String, aplicacion: String) {
        check(preferences.edit().remove(key(proceso, aplicacion)).commit()) { "interview_recovery_failed" }
    }
}
