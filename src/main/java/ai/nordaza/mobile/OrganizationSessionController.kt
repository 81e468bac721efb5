/*
 * Runs organization loads on one background thread and lets only the newest load deliver its
 * result or change the stored session. A generation counter, guarded by a shared lock, makes this
 * work. Each load takes a new generation, and invalidateLoads and close also advance it, which
 * makes any earlier load stale. A stale load fails its session saves, skips its clears and drops
 * its callback. select stores the chosen organization directly, checked against the Ready list.
 */
package ai.nordaza.mobile

import ai.nordaza.application.LoadOrganizationsWithRecovery
import ai.nordaza.application.OrganizationLoadAttempt
import ai.nordaza.application.SelectAuthorizedOrganization
import ai.nordaza.data.HttpAuthorizedOrganizationsRepository
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationTransportClassification
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot
import android.content.Context
import java.util.concurrent.Executors

internal class OrganizationSessionController(
    context: Context,
) {
    private val store = SecureSessionStore(context.applicationContext)
    /**
     * With a single thread, loads run one after another in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val sessionGuard = Any()
    private var generation = 0L

    fun load(
        snapshot: SessionSnapshot,
        completed: (OrganizationLoadAttempt) -> Unit,
    ) {
        // If generation is 3, this attempt becomes 4. A later load or an invalidateLoads call
        // moves it to 5, and attempt 4 then becomes stale.
        val attempt = synchronized(sessionGuard) {
            generation += 1L
            generation
        }
        executor.execute {
            // Writes go through only while this load is still current and the stored session has the same subject.
            val guardedStore = object : SessionRepository {
                override fun load(): SessionSnapshot? = store.load()

                override fun save(value: SessionSnapshot) {
                    synchronized(sessionGuard) {
                        // For a stale attempt, current is null, so with a non-null subject the
                        // check fails with "organization_load_cancelled".
                        val current = if (generation == attempt) store.load() else null
                        // If this IllegalStateException escapes useCase, runCatching below turns
                        // it into Transport OTHER named "IllegalStateException".
                        check(current?.session?.subject == snapshot.session.subject) { "organization_load_cancelled" }
                        store.save(value)
                    }
                }

                override fun clear() {
                    synchronized(sessionGuard) {
                        val current = if (generation == attempt) store.load() else null
                        // A mismatch here is skipped silently rather than thrown, unlike save.
                        if (current?.session?.subject == snapshot.session.subject) store.clear()
                    }
                }
            }
            val useCase = LoadOrganizationsWithRecovery(
                organizations = HttpAuthorizedOrganizationsRepository(),
                sessions = guardedStore,
                tokenRefresher = HttpRefreshTokenAdapter(snapshot.session.subject),
            )
            // Any exception becomes a Transport OTHER result named after the exception class, with
            // loginRequired false.
            val result = runCatching {
                useCase(snapshot)
            }.getOrElse {
                OrganizationLoadAttempt(
                    snapshot = snapshot,
                    result = OrganizationLoadResult.Transport(
                        OrganizationTransportClassification.OTHER,
                        it::class.java.simpleName,
                    ),
                    loginRequired = false,
                )
            }
            // completed runs on the executor thread while holding the lock. Because JVM monitors
            // are reentrant, it can still call load or invalidateLoads.
            synchronized(sessionGuard) { if (generation == attempt) completed(result) }
        }
    }

    /**
     * Any result that is not Ready gives an empty authorized list. The write goes straight to the
     * store on the caller's thread, bypassing the generation guard.
     */
    fun select(organization: Organization, result: OrganizationLoadResult): SessionSnapshot =
        SelectAuthorizedOrganization(store).invoke(
            organization = organization,
            authorized = (result as? OrganizationLoadResult.Ready)?.organizations.orEmpty(),
        )

    fun invalidateLoads() = synchronized(sessionGuard) { generation += 1L }

    fun close() {
        invalidateLoads()
        // The generation is advanced first, so a load still running after the interrupt can
        // neither save nor deliver. shutdownNow also discards queued loads.
        executor.shutdownNow()
    }
}
