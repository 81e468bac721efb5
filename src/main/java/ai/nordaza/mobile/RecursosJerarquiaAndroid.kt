/*
 * Builds the hierarchy resources for a session's selected organization, wiring a token source, an
 * HTTP repository and a recovery journal around one shared ownership check. The check and the
 * close action lock the same guard, so once cerrar has run, every later check returns false.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.SessionSnapshot
import android.content.Context

internal fun Context.recursosJerarquia(snapshot: SessionSnapshot): RecursosJerarquia {
    // Throws if the snapshot has no selected organization.
    val org = requireNotNull(snapshot.selectedOrganizationId)
    val subject = snapshot.session.subject
    val guard = Any()
    var vivo = true
    val store = SecureSessionStore(this)
    // Valid only while not invalidated and the stored session still has this subject and organization.
    fun propietario(): Boolean =
        synchronized(guard) {
            val actual = store.load()
            if (!vivo) return@synchronized false
            // A different subject, a changed organization or an empty store all give false.
            actual?.session?.subject == subject && actual?.selectedOrganizationId == org
        }
    val raw = InicioSesionProtegida(
        store = store,
        subject = subject,
        activa = ::propietario,
        guard = guard,
    )
    val token = RestoreAccessToken(
        repository = raw,
        tokenRefresher = HttpRefreshTokenAdapter(subject),
        nowEpochSeconds = { System.currentTimeMillis() / 1_000L },
    )
    return RecursosJerarquia(
        repository = HttpJerarquiaPuestosRepository(org.value, token::invoke),
        journal = JerarquiaRecovery(this, org.value, subject),
        org = org.value,
        activa = ::propietario,
        cerrar = { synchronized(guard) { vivo = false } },
    )
}
