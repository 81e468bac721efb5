/*
 * Persists the pending organization name in app-private SharedPreferences, with one entry per
 * subject, so an unfinished creation can be read back, overwritten or cleared.
 */
package ai.nordaza.mobile

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

internal class OrganizacionAltaRecovery(context: Context, subject: String) : OrganizacionAltaJournal {
    private val preferences = context.applicationContext.getSharedPreferences(
        "nordaza_organization_creation",
        Context.MODE_PRIVATE,
    )

    // Entries are keyed by the SHA-256 hex digest of the subject, not the subject itself.
    private val key = MessageDigest.getInstance("SHA-256")
        .digest(subject.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Returns null when nothing is stored under this subject's key.
     */
    override fun leer(): OrganizacionAltaPendiente? =
        preferences.getString(key, null)?.let(::OrganizacionAltaPendiente)

    override fun guardar(value: OrganizacionAltaPendiente) {
        // commit writes synchronously and reports failure, which becomes an exception so a caller
        // never carries on as if the name were saved.
        if (!preferences.edit().putString(key, value.nombre).commit()) {
            throw IllegalStateException("organization_local_save_failed")
        }
    }

    override fun limpiar() {
        if (!preferences.edit().remove(key).commit()) {
            throw IllegalStateException("organization_local_save_failed")
        }
    }
}
