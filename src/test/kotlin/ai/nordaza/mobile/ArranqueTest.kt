/*
 * Drives MainActivity under Robolectric against the shared server, which is reset for each test:
 * sign-in, choosing an organization, restoring a stored session, sign-out, the self-test report
 * and the fixture activity. The session store reads from the same application context that the
 * activity writes to, so tests can check what was persisted as well as what is shown. Screen
 * elements are located by test tag or by visible text.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionSnapshot
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host
import standin.StandInServer

/** The start, sign-in, organizations, sign-out, self-test and fixture, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    /**
     * reset() runs in the field initializer, so each test instance starts from an empty server.
     */
    private val server = StandInServer.shared.reset()
    private val store = SecureSessionStore(RuntimeEnvironment.getApplication())

    private fun start() = Host(MainActivity::class.java).settle()

    private fun signedIn(): Host<MainActivity> = start().tap("login-iniciar")

    @Test
    fun startsOnLoginAndSignsInToTheOnlyOrganization() {
        // With only one organization for the subject, sign-in lands on it directly, and its name
        // is also stored in the session.
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        val host = start()
        assertTrue(host.hasTag("login-iniciar"))
        host.tap("login-iniciar")
        assertTrue(host.hasText("Organizacion: Talleres Norte"))
        assertTrue(host.hasTag("inicio-mis-puestos"))
        assertEquals("Talleres Norte", store.load()?.selectedOrganizationName)
    }

    @Test
    fun refusedSignInShowsItsError() {
        // With approves set to false the server denies authorization; the error code appears in
        // the message, a retry button is offered and nothing is stored.
        server.auth.approves = false
        val host = start().tap("login-iniciar")
        assertTrue(host.hasText("Autorizacion rechazada: access_denied"))
        assertTrue(host.hasTag("login-reintentar"))
        assertNull(store.load())
    }

    @Test
    fun storedSessionRestoresWithOneSilentRefreshAndLoginWhenItFails() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        server.organizaciones.crear("sub-ana", "Clínica Sur", "GESTOR")
        // With two organizations a chooser appears; the tag of the second choice is checked before
        // it is tapped by its name.
        signedIn().also { assertTrue(it.hasTag("organizacion-elegir-${server.organizaciones.de("sub-ana")[1].id}")) }
            .tap("Clínica Sur").finish()
        // Expired access tokens with a still-valid refresh let the restarted activity restore
        // Clínica Sur after one silent refresh.
        server.auth.expireAccessTokens()
        val restored = start()
        assertTrue(restored.hasText("Organizacion: Clínica Sur"))
        restored.finish()

        // Once all tokens are revoked and the stored expiry is forced to 0, the refresh fails and
        // the app falls back to login.
        server.auth.revokeAll()
        val expired: SessionSnapshot = store.load()!!
        store.save(expired.copy(session = expired.session.copy(tokens = expired.session.tokens.copy(expiresAtEpochSeconds = 0))))
        assertTrue(start().hasTag("login-iniciar"))
    }

    @Test
    fun signOutEndsTheSessionAtTheIdentityProvider() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        val host = signedIn().tap("sesion-cerrar")
        assertTrue(host.hasTag("login-iniciar"))
        assertNull(store.load())
        // Exactly one ACTION_VIEW intent must have been started, and its path is the OpenID
        // Connect logout endpoint of the realm.
        val logout = host.started.single { it.action == Intent.ACTION_VIEW }.data!!
        assertEquals("/realms/main-realm/protocol/openid-connect/logout", logout.path)
    }

    @Test
    fun selfTestReportReachesTheScreen() {
        val host = start().tap("diagnostico-alternar")
        // The self-test can be toggled from the login screen without signing in, and its report
        // lines must appear verbatim.
        assertTrue(host.hasText("RECHAZO: Vacante sin Puesto + RECHAZO: Vacante sin Posicion"))
        assertTrue(host.hasText("OK: override=OVERRIDE_EDITADO; maestro=MAESTRO_INTACTO"))
    }

    @Test
    fun fixtureActivityShowsTheShellForItsState() {
        // The organizationState extra selects what the fixture activity shows: EMPTY gives the
        // no-organizations message and READY gives two choices.
        val empty = Intent(RuntimeEnvironment.getApplication(), OrganizationFixtureActivity::class.java).putExtra("organizationState", "EMPTY")
        assertTrue(Host(OrganizationFixtureActivity::class.java, empty).settle().hasText("Sin Organizaciones autorizadas"))
        val ready = Intent(RuntimeEnvironment.getApplication(), OrganizationFixtureActivity::class.java).putExtra("organizationState", "READY")
        val host = Host(OrganizationFixtureActivity::class.java, ready).settle()
        assertTrue(host.hasTag("organizacion-elegir-fixture-one") && host.hasTag("organizacion-elegir-fixture-two"))
    }
}
