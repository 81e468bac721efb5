/*
 * Limits a SessionRepository to one subject. While activa returns false, load returns null and
 * clear does nothing. Snapshots of other subjects are hidden and left in place, and every call
 * runs under the shared guard lock.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot

class InicioSesionProtegida(
    private val store: SessionRepository,
    private val subject: String,
    private val activa: () -> Boolean,
    private val guard: Any
) : SessionRepository {
    override fun load(): SessionSnapshot? = synchronized(guard) {
        if (!activa()) return@synchronized null
        val snapshot = store.load() ?: return@synchronized null
        snapshot.takeIf { it.session.subject == subject }
    }
    override fun save(snapshot: SessionSnapshot) = synchronized(guard) {
        // Throws IllegalStateException unless the store already holds a snapshot for subject, so
        // save can only replace an existing session.
        check(activa() && snapshot.session.subject == subject && store.load()?.session?.subject == subject) { "h03_session_required" }
        store.save(snapshot)
    }
    override fun clear() = synchronized(guard) {
        if (!activa()) return@synchronized
        if (store.load()?.session?.subject == subject) store.clear()
    }
}
