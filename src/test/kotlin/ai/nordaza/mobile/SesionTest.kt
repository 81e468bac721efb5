package ai.nordaza.mobile

import ai.nordaza.application.OrganizationLoadAttempt
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.SessionSnapshot
import android.app.Application
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Browser
import standin.StandInServer

/** Sign-in, stored session and organization loading against the stand-in sign-in service. */
@RunWith(RobolectricTestRunner::class)
class SesionTest {
    private val server = StandInServer.shared.reset()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = SecureSessionStore(app)

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        start { value = it; latch.countDown() }
        assertTrue("no answer", latch.await(30, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private fun signIn(oidc: OidcController = OidcController(app)): Result<SessionSnapshot> {
        val redirect = Browser.follow(oidc.authorizationIntent())
        return await { oidc.consumeAuthorizationResult(redirect, it) }
    }

    @Test
    fun signInStoresTheSessionOfTheIdTokenPerson() {
        val snapshot = signIn().getOrThrow()
        assertEquals("sub-ana", snapshot.session.subject)
        assertNull(snapshot.selectedOrganizationId)
        assertEquals(snapshot, store.load())
    }

    @Test
    fun refusedSignInsFailWithoutASession() {
        server.auth.approves = false
        assertEquals("Autorizacion rechazada: access_denied", signIn().exceptionOrNull()?.message)
        server.auth.approves = true

        val oidc = OidcController(app)
        val redirect = Browser.follow(oidc.authorizationIntent())
        server.auth.revokeAll()
        val refused = await<Result<SessionSnapshot>> { oidc.consumeAuthorizationResult(redirect, it) }
        assertEquals("El servidor de identidad rechazo el codigo de autorizacion", refused.exceptionOrNull()?.message)
        assertNull(store.load())
    }

    @Test
    fun storedSessionIsRestoredAndRefreshedWhenExpired() {
        assertNull(await<SessionSnapshot?> { OidcController(app).restoreSession(it) })
        val signedIn = signIn().getOrThrow()
        assertEquals(signedIn, await<SessionSnapshot?> { OidcController(app).restoreSession(it) })

        store.save(signedIn.copy(session = signedIn.session.copy(tokens = signedIn.session.tokens.copy(expiresAtEpochSeconds = 0))))
        val refreshed = await<SessionSnapshot?> { OidcController(app).restoreSession(it) }!!
        assertNotEquals(signedIn.session.tokens.accessToken, refreshed.session.tokens.accessToken)
        assertEquals(refreshed, store.load())

        store.save(refreshed.copy(session = refreshed.session.copy(tokens = refreshed.session.tokens.copy(expiresAtEpochSeconds = 0))))
        server.auth.revokeAll()
        assertNull(await<SessionSnapshot?> { OidcController(app).restoreSession(it) })
        assertNull(store.load())
    }

    @Test
    fun organizationsLoadWithOneRefreshAndAskForLoginWhenItFails() {
        val snapshot = signIn().getOrThrow()
        val org = server.organizaciones.crear("sub-ana", "Talleres Norte")
        server.auth.expireAccessTokens()
        val controller = OrganizationSessionController(app)
        val attempt = await<OrganizationLoadAttempt> { controller.load(snapshot, it) }
        assertFalse(attempt.loginRequired)
        assertEquals(listOf(org.id), (attempt.result as OrganizationLoadResult.Ready).organizations.map { it.id.value })
        assertNotEquals(snapshot.session.tokens.accessToken, store.load()!!.session.tokens.accessToken)

        server.auth.revokeAll()
        val failed = await<OrganizationLoadAttempt> { controller.load(store.load()!!, it) }
        assertTrue(failed.loginRequired)
        assertNull(store.load())
        controller.close()
    }
}
