/*
 * Stores one offer recovery record per process and application as a JSON string in app-private
 * shared preferences. Reads decode that string back into a RecuperacionOferta. Each save or
 * removal is committed synchronously and fails with "offer_recovery_failed" when the commit
 * returns false.
 */
package ai.nordaza.mobile

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the offer draft and its pending operation for each process and application, per subject
 * and organization, in app-private preferences.
 */
internal class OfertaContratoRecovery(
    context: Context,
    private val subject: String,
    private val organizationId: String,
) : OfertaContratoJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_oferta_recovery",
        Context.MODE_PRIVATE,
    )

    /**
     * Because the subject and organization are part of the key, the same process and application
     * under another account or organization never share a record.
     */
    private fun key(proceso: String, aplicacion: String) = "$subject:$organizationId:$proceso:$aplicacion"

    override fun leer(proceso: String, aplicacion: String): RecuperacionOferta? =
        preferences.getString(key(proceso, aplicacion), null)?.let {
            OfertaContratoJson.recuperar(JSONObject(it))
        }

    override fun guardar(value: RecuperacionOferta) {
        check(
            preferences.edit()
                .putString(key(value.procesoId, value.aplicacionId), OfertaContratoJson.recuperar(value).toString())
                .commit(),
        ) { "offer_recovery_failed" }
    }

    override fun limpiar(proceso: String, aplicacion: String) {
        check(preferences.edit().remove(key(proceso, aplicacion)).commit()) { "offer_recovery_failed" }
    }
}
