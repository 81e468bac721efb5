/*
 * Exercises the link checks in CuentasVinculadas, the store that holds a pending link per subject,
 * and the load path of CuentasVinculadasController. validarDireccion receives one well-formed
 * broker link built by enlace and a list of variants, each breaking one rule. aceptaRetorno and
 * confirmada are checked against a pending link started at second 1000. The store and controller
 * run against the Robolectric application, where the load is expected to end with a
 * session-expired message.
 */
package ai.nordaza.mobile

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Linked accounts: the link address the app accepts, the return link and the status load. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B2CuentasVinculadasTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * 32 characters; the short-nonce case checks that length matters.
     */
    private val nonce = "n".repeat(32)
    /**
     * 43 characters long.
     */
    private val hash = "h".repeat(43)

    /**
     * The default query carries the client id, the redirect back to the app's scheme in
     * URL-encoded form, the nonce and the hash.
     */
    private fun enlace(query: String = "client_id=YOUR_CLIENT_ID&redirect_uri=ai.nordaza.account%3A%2Freturn&nonce=$nonce&hash=$hash") =
        "https://auth.portal.example/realms/portal-realm/broker/google/link?$query"

    @Test
    fun linkAddressMustBeTheBrokerLinkBackToTheApp() {
        assertEquals("auth.portal.example", CuentasVinculadas.validarDireccion(enlace(), "google").host)
        // Each variant differs from the valid link by one thing: a changed redirect path, a
        // different app scheme, an extra parameter, a repeated nonce, an explicit port, a short
        // nonce, or a provider that does not match the link's path.
        listOf(
            enlace().replace("%3A%2Freturn", "X") to "google",
            enlace().replace("ai.nordaza.account", "com.example.account") to "google",
            enlace() + "&extra=1" to "google",
            enlace() + "&nonce=$nonce" to "google",
            enlace().replace("auth.portal.example", "auth.portal.example:8443") to "google",
            enlace().replace("nonce=$nonce", "nonce=corto") to "google",
            enlace() to "facebook",
        ).forEach { (direccion, proveedor) ->
            assertThrows(direccion, IllegalArgumentException::class.java) { CuentasVinculadas.validarDireccion(direccion, proveedor) }
        }
    }

    @Test
    fun returnIsAcceptedOnlyForAFreshPendingLinkOfTheSameSubject() {
        val pendiente = VinculacionCuentaPendiente("ana", "google", desde = 1_000)
        // Starting at desde = 1000, time 2800 (1800 later) is still accepted and 2801 is not; 999,
        // before the start, is refused too.
        assertTrue(CuentasVinculadas.aceptaRetorno(CuentasVinculadas.RETORNO, pendiente, "ana", 2_800))
        assertFalse(CuentasVinculadas.aceptaRetorno(CuentasVinculadas.RETORNO, pendiente, "ana", 2_801))
        assertFalse(CuentasVinculadas.aceptaRetorno(CuentasVinculadas.RETORNO, pendiente, "ana", 999))
        assertFalse(CuentasVinculadas.aceptaRetorno(CuentasVinculadas.RETORNO, pendiente, "beto", 2_000))
        // A return URL that carries a query is refused even within the time window.
        assertFalse(CuentasVinculadas.aceptaRetorno("ai.nordaza.account:/return?x=1", pendiente, "ana", 2_000))
        assertFalse(CuentasVinculadas.aceptaRetorno(CuentasVinculadas.RETORNO, pendiente.copy(provider = "x"), "ana", 2_000))
        // Confirmation holds only when the fetched data shows the pending provider itself as
        // linked.
        assertTrue(pendiente.confirmada("ana", 2_000, CuentasVinculadasDatos(google = true, facebook = false, puedeVincular = true)))
        assertFalse(pendiente.confirmada("ana", 2_000, CuentasVinculadasDatos(google = false, facebook = true, puedeVincular = true)))
    }

    @Test
    fun pendingLinkIsClearedOnlyForItsOwnSubject() {
        val store = CuentasVinculadasPendienteStore(app)
        // Seconds since the epoch, the same unit as desde.
        val ahora = System.currentTimeMillis() / 1000
        store.guardar(VinculacionCuentaPendiente("ana", "facebook", ahora))
        assertNull(store.leer("beto"))
        // Clearing another subject must leave ana's pending link in place.
        store.limpiar("beto")
        assertEquals("facebook", store.leer("ana")?.provider)
        store.limpiar("ana")
        assertNull(store.leer("ana"))
    }

    @Test
    fun loadWithoutSessionAsksToSignInAgainAndBlocksLinking() {
        // A pending link is saved first so the test can check that a failed load removes it.
        CuentasVinculadasPendienteStore(app).guardar(VinculacionCuentaPendiente("ana", "google", System.currentTimeMillis() / 1000))
        val estados = mutableListOf<CuentasVinculadasEstado>()
        // The browser callback throws, so any attempt to open a link would fail the test.
        val controller = CuentasVinculadasController(app, "ana", { estados += it }, { error("no browser") })
        // Linking before a load publishes nothing.
        controller.vincular("google")
        assertTrue(estados.isEmpty())
        controller.cargar()
        assertTrue(estados.last().cargando)
        // Up to 200 polls of 10 ms each, driving the main looper until loading ends.
        repeat(200) { if (estados.last().cargando) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        val final = estados.last()
        assertEquals("Tu sesión venció. Vuelve a iniciar sesión en Nordaza.", final.error)
        assertFalse(final.puedeVincular)
        // A session-expired load clears the subject's pending link.
        assertNull(CuentasVinculadasPendienteStore(app).leer("ana"))
        controller.close()
    }
}
