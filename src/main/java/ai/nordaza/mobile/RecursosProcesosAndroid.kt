/*
 * Builds the process resources for one session snapshot: an HTTP repository whose tokens come from
 * RestoreAccessToken, plus recovery journals keyed by subject and organization. Everything stays
 * bound to the subject and organization captured here. ownSession and puedePedirLogin recheck the
 * stored session under a shared lock, and cerrar makes both return false from then on.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.SessionSnapshot
import android.content.Context

internal fun recursosProcesosAndroid(
    context: Context,
    snapshot: SessionSnapshot,
): RecursosProcesos {
    // requireNotNull throws IllegalArgumentException when no organization is selected.
    val organizationId = requireNotNull(snapshot.selectedOrganizationId).value
    val subject = snapshot.session.subject
    // One lock serializes reads of active and the store with cerrar; the same object is handed to
    // InicioSesionProtegida.
    val guard = Any()
    var active = true
    val store = SecureSessionStore(context)
    // True only while not closed and the stored session has the same subject and organization; an
    // empty store gives false.
    fun ownSession(): Boolean = synchronized(guard) {
        val current = store.load()
        active && current?.let {
            it.session.subject == subject && it.selectedOrganizationId?.value == organizationId
        } == true
    }
    val sessions = InicioSesionProtegida(store, subject, ::ownSession, guard)
    val access = RestoreAccessToken(
        repository = sessions,
        tokenRefresher = HttpRefreshTokenAdapter(subject),
    ) { System.currentTimeMillis() / 1000 }
    return RecursosProcesos(
        repository = HttpProcesosRepository(
            organizationIdValue = organizationId,
            tokens = access::invoke,
        ),
        journal = ProcesosRecovery(context, organizationId, subject),
        organizationId = organizationId,
        activa = ::ownSession,
        agendaJournal = AgendaRecovery(context, subject, organizationId),
        puedePedirLogin = {
            synchronized(guard) {
                val current = store.load()
                // Unlike ownSession, an empty store allows a login prompt, while a different
                // subject or a closed instance blocks it.
                when {
                    !active -> false
                    current == null -> true
                    current.session.subject != subject -> false
                    else -> current.selectedOrganizationId?.value == organizationId
                }
            }
        },
        cerrar = { synchronized(guard) { active = false } },
        estructuradaJournal = EntrevistaEstructuradaRecovery(context, subject, organizationId),
        seguimientoJournal = SeguimientoRecovery(context, subject, organizationId),
        ofertaJournal = OfertaContratoRecovery(context, subject, organizationId),
    )
}
