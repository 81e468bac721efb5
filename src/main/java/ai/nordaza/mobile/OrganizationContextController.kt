/*
 * Runs organization context operations for one stored session and organization on a single
 * background thread, and reports each resulting state through a callback. An operation first
 * reports the coordinator's loading state on the calling thread. It then runs on the executor and
 * delivers its result only while the session is still active. Being active means the controller is
 * not closed and the stored session still has this subject and organization, checked under a lock
 * shared with close and the protected store.
 */
package ai.nordaza.mobile

import ai.nordaza.application.OrganizationContextCoordinator
import ai.nordaza.application.OrganizationContextState
import ai.nordaza.application.OrganizationSection
import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpOperationsRepository
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import java.util.concurrent.Executors

class OrganizationContextController(context: Context, snapshot: SessionSnapshot) {
    private val executor = Executors.newSingleThreadExecutor()
    private val store = SecureSessionStore(context.applicationContext)
    /**
     * Construction fails with ORGANIZATION_REQUIRED when the snapshot has no selected
     * organization.
     */
    private val organizationId = checkNotNull(snapshot.selectedOrganizationId) { ORGANIZATION_REQUIRED }
    /**
     * Lock shared by active, close and the protected store, so the closed flag and the stored
     * session are checked under the same lock.
     */
    private val sessionGuard = Any()
    private val subject = snapshot.session.subject
    private val protectedStore = InicioSesionProtegida(store, subject, ::active, sessionGuard)
    private val accessToken = RestoreAccessToken(protectedStore, HttpRefreshTokenAdapter(snapshot.session.subject)) { System.currentTimeMillis() / 1000 }
    private val coordinator = OrganizationContextCoordinator(organizationId, HttpOperationsRepository(accessToken = accessToken::invoke))

    @Volatile
    private var closed = false

    // Only active while not closed and the stored session still matches this subject and organization.
    private fun active(): Boolean = synchronized(sessionGuard) {
        val current = store.load()
        !closed && current?.session?.subject == subject && current.selectedOrganizationId == organizationId
    }

    /**
     * Calls show on the coordinator synchronously before the asynchronous load, and ignores the
     * state it returns.
     */
    fun show(section: OrganizationSection, completed: (OrganizationContextState) -> Unit) {
        coordinator.show(section)
        load(completed)
    }

    fun load(completed: (OrganizationContextState) -> Unit) = execute(completed) { coordinator.load() }
    fun save(profile: OrganizationProfile, completed: (OrganizationContextState) -> Unit) = execute(completed) { coordinator.save(profile) }
    fun create(type: String, name: String, completed: (OrganizationContextState) -> Unit) = execute(completed) { coordinator.create(type, name) }
    fun navigate(section: OrganizationSection): OrganizationContextState = coordinator.show(section)

    private fun execute(
        completed: (OrganizationContextState) -> Unit,
        action: () -> OrganizationContextState
    ) {
        if (!active()) return
        completed(coordinator.loading())
        executor.execute {
            // Checked again on the worker thread, because close may have run or the stored session
            // may have changed while the task was queued.
            if (!active()) return@execute
            val result = action()
            // Checked after the action, so a result computed for a session that is no longer
            // active is discarded.
            if (active()) completed(result)
        }
    }

    fun close() {
        synchronized(sessionGuard) { closed = true }
        // Interrupts a running task and drops queued ones, and the closed flag blocks any result
        // they still produce.
        executor.shutdownNow()
    }

    companion object {
        const val ORGANIZATION_REQUIRED = "h03_organization_required"
        const val SESSION_REQUIRED = "h03_session_required"

        fun fromStoredSession(context: Context): OrganizationContextController = OrganizationContextController(
            context,
            SecureSessionStore(context.applicationContext).load() ?: error(SESSION_REQUIRED)
        )
    }
}
