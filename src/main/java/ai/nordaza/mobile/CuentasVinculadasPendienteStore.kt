/*
 * Keeps at most one pending link record in private shared preferences under fixed keys. A record
 * is returned only if it is still valid for the subject that asks for it.
 */
package ai.nordaza.mobile

import android.content.Context

class CuentasVinculadasPendienteStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("account_link_pending", Context.MODE_PRIVATE)

    /**
     * Missing keys give empty values, and vigentePara decides whether the result counts.
     */
    fun leer(
        subject: String,
        ahora: Long = System.currentTimeMillis() / 1000,
    ): VinculacionCuentaPendiente? =
        VinculacionCuentaPendiente(
            subject = prefs.getString("subject", "") ?: "",
            provider = prefs.getString("provider", "") ?: "",
            desde = prefs.getLong("desde", 0),
        ).takeIf { it.vigentePara(subject, ahora) }

    /**
     * commit writes synchronously, and check throws if it fails; vincular catches that.
     */
    fun guardar(value: VinculacionCuentaPendiente) {
        check(
            prefs.edit()
                .putString("subject", value.subject)
                .putString("provider", value.provider)
                .putLong("desde", value.desde)
                .commit()
        )
    }

    /**
     * Clears only when the stored record belongs to this subject.
     */
    fun limpiar(subject: String) {
        if (prefs.getString("subject", null) != subject) return
        check(prefs.edit().clear().commit())
    }
}
