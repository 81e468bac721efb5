/*
 * Checks that when the sign-in service refuses the authorization code, OidcController reports a
 * failure through its callback and SecureSessionStore still returns no session. The authorization
 * intent is followed to a redirect, every code is revoked before that redirect is consumed, and a
 * latch waits for the answer.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionSnapshot
import android.app.Application
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Browser
import standin.StandInServer

/** The sign-in's code exchange against the stand-in sign-in service. */
@RunWith(RobolectricTestRunner::class)
class SesionTest {
    private val server = StandInServer.shared.reset()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = SecureSessionStore(app)

    @Test
    fun refusedCodeExchangeFailsWithoutASession() {
        val oidc = OidcController(app)
        val redirect = Browser.follow(oidc.authorizationIntent())
        // Codes are revoked after the redirect is issued and before it is exchanged, so the
        // exchange itself is refused.
        server.auth.revokeAll()
        val latch = CountDownLatch(1)
        var refused: Result<SessionSnapshot>? = null
        oidc.consumeAuthorizationResult(redirect) { refused = it; latch.countDown() }
        // await returns false if the callback never counted the latch down within 30 seconds,
        // which fails the test with "no answer".
        assertTrue("no answer", latch.await(30, TimeUnit.SECONDS))
        assertEquals("El servidor de identidad rechazo el codigo de autorizacion", refused?.exceptionOrNull()?.message)
        assertNull(store.load())
    }
}
