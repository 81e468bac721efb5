/*
 * Drives LoadOrganizationsWithRecovery through recording fakes to pin down its recovery rule. An
 * Unauthorized load triggers one refresh with the stored refresh token and one retry with the new
 * access token, and the refreshed snapshot is saved. Any other result comes back untouched.
 * Without a refresh token, or when refresh returns null, the stored session is cleared and the
 * attempt asks for login. Each fake logs what it receives, so the tests check call order and
 * counts as well as the returned OrganizationLoadAttempt.
 */
package ai.nordaza.application

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.AuthorizedOrganizationsRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import ai.nordaza.domain.TokenRefresher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadOrganizationsWithRecoveryTest {
    /**
     * Answers by access token and logs every token it is asked with; getValue throws for an
     * unmapped token, so a load with an unexpected token fails the test.
     */
    private class FakeOrganizations(private val results: Map<String, OrganizationLoadResult>) : AuthorizedOrganizationsRepository {
        val tokens = mutableListOf<String>()
        override fun load(accessToken: String): OrganizationLoadResult {
            tokens += accessToken
            return results.getValue(accessToken)
        }
    }

    /**
     * load returns the last saved snapshot, or null before any save; clear only sets a flag and
     * leaves saved alone, so a test can check both that nothing was saved and that clearing
     * happened.
     */
    private class FakeSessions : SessionRepository {
        val saved = mutableListOf<SessionSnapshot>()
        var cleared = false
        override fun load(): SessionSnapshot? = saved.lastOrNull()
        override fun save(snapshot: SessionSnapshot) { saved += snapshot }
        override fun clear() { cleared = true }
    }

    /**
     * Returns the same session for every refresh, or null to act as a failed refresh, and logs
     * each refresh token it receives.
     */
    private class FakeRefresher(private val session: AuthenticatedSession?) : TokenRefresher {
        val refreshTokens = mutableListOf<String>()
        override fun refresh(refreshToken: String): AuthenticatedSession? {
            refreshTokens += refreshToken
            return session
        }
    }

    private fun session(access: String, refresh: String?) =
        AuthenticatedSession("user-1", SessionTokens(access, refresh, "id-token", 1_700_000_000L))

    private val snapshot = SessionSnapshot(session("old", "refresh-1"), OrganizationId("org-1"), "Acme")
    private val ready = OrganizationLoadResult.Ready(listOf(Organization(OrganizationId("org-1"), "Acme")))
    /**
     * JUnit 4 builds a new test instance for each test method, so this store starts empty every
     * time.
     */
    private val sessions = FakeSessions()

    @Test
    fun unauthorizedRefreshesOnceAndRetriesWithTheNewToken() {
        val organizations = FakeOrganizations(mapOf("old" to OrganizationLoadResult.Unauthorized, "new" to ready))
        val refresher = FakeRefresher(session("new", "refresh-2"))

        val attempt = LoadOrganizationsWithRecovery(organizations, sessions, refresher)(snapshot)

        // The refreshed snapshot keeps the organization id and name and swaps only the session.
        val refreshed = snapshot.copy(session = session("new", "refresh-2"))
        assertEquals(OrganizationLoadAttempt(refreshed, ready, loginRequired = false), attempt)
        assertEquals(listOf("refresh-1"), refresher.refreshTokens)
        // Exactly two loads: the stale token first, then the refreshed one.
        assertEquals(listOf("old", "new"), organizations.tokens)
        assertEquals(listOf(refreshed), sessions.saved)
        assertFalse(sessions.cleared)
    }

    @Test
    fun otherFailuresAreReturnedWithoutRefreshing() {
        val organizations = FakeOrganizations(mapOf("old" to OrganizationLoadResult.Forbidden))
        val refresher = FakeRefresher(session("new", null))

        val attempt = LoadOrganizationsWithRecovery(organizations, sessions, refresher)(snapshot)

        // Forbidden is passed through: the same snapshot comes back and no login is demanded.
        assertEquals(OrganizationLoadAttempt(snapshot, OrganizationLoadResult.Forbidden, loginRequired = false), attempt)
        assertTrue(refresher.refreshTokens.isEmpty())
    }

    @Test
    fun withoutRefreshTokenTheSessionIsClearedAndLoginRequired() {
        val noRefresh = snapshot.copy(session = session("old", null))
        val refresher = FakeRefresher(session("new", null))

        val attempt = LoadOrganizationsWithRecovery(
            FakeOrganizations(mapOf("old" to OrganizationLoadResult.Unauthorized)), sessions, refresher,
        )(noRefresh)

        assertEquals(OrganizationLoadAttempt(noRefresh, OrganizationLoadResult.Unauthorized, loginRequired = true), attempt)
        // The session is cleared without any refresh call, since there is no token to refresh
        // with.
        assertTrue(sessions.cleared)
        assertTrue(refresher.refreshTokens.isEmpty())
    }

    @Test
    fun failedRefreshClearsTheSessionAndRequiresLogin() {
        val organizations = FakeOrganizations(mapOf("old" to OrganizationLoadResult.Unauthorized))

        val attempt = LoadOrganizationsWithRecovery(organizations, sessions, FakeRefresher(null))(snapshot)

        assertTrue(attempt.loginRequired)
        assertTrue(sessions.cleared)
        assertTrue(sessions.saved.isEmpty())
        // A failed refresh means no retry: only the original token reached the organization load.
        assertEquals(listOf("old"), organizations.tokens)
    }

    @Test
    fun secondUnauthorizedIsReturnedAsIs() {
        val organizations = FakeOrganizations(
            mapOf("old" to OrganizationLoadResult.Unauthorized, "new" to OrganizationLoadResult.Unauthorized),
        )

        val attempt = LoadOrganizationsWithRecovery(organizations, sessions, FakeRefresher(session("new", "refresh-2")))(snapshot)

        assertEquals(OrganizationLoadResult.Unauthorized, attempt.result)
        // A second Unauthorized after a successful refresh neither clears the session nor asks for
        // login, and the token log shows no further retry.
        assertFalse(attempt.loginRequired)
        assertFalse(sessions.cleared)
        assertEquals(listOf("old", "new"), organizations.tokens)
    }
}
