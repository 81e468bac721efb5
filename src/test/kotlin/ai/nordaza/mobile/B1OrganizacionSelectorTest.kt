/*
 * Drives OrganizacionSelectorController with in-memory fakes for the repository and for the
 * journal of pending creations. The tests check when a name reaches crear, when the journal keeps
 * or drops the attempt, and which messages and callbacks follow. The repository fake records every
 * name before it applies the configured failure, so enviadas counts failed attempts too. The
 * esperar helper runs an action and then drives the main looper until the controller is no longer
 * busy, so results that arrive in the background can be asserted. Each test follows the same
 * order: load the list, start a new one, edit the name, create, then inspect state, journal and
 * callbacks.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationRole
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Creating an organization from the picker: name checks, the journaled attempt and its recovery. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B1OrganizacionSelectorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * No organization is selected in this snapshot.
     */
    private val snapshot = SessionSnapshot(AuthenticatedSession("ana", SessionTokens("t", null, null, Long.MAX_VALUE)), null)
    /**
     * The double space inside the name is part of the equivalence test.
     */
    private val cafe = Organization(OrganizationId("0b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"), "Café  Norte")
    private val bodega = Organization(OrganizationId("1b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"), "Bodega Sur", OrganizationRole.GESTOR)

    private val repo = object : OrganizacionSelectorRepository {
        // cafe is flagged true and bodega false; the tests treat only the flagged organization as
        // blocking a duplicate name.
        var lista = listOf(OrganizacionOpcion(cafe, true), OrganizacionOpcion(bodega, false))
        // Exception that crear throws after recording the name; null makes crear succeed.
        var fallo: Exception? = null
        val enviadas = mutableListOf<String>()
        override fun listar() = lista
        override fun crear(nombre: String): Organization {
            enviadas += nombre
            fallo?.let { throw it }
            // The returned organization keeps the name exactly as sent, so a test can compare the
            // text that was submitted.
            return Organization(OrganizationId("2b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"), nombre)
        }
    }
    private val journal = object : OrganizacionAltaJournal {
        // Null means no attempt is pending; tests also preset it to simulate an attempt left over
        // from an earlier run.
        var valor: OrganizacionAltaPendiente? = null
        override fun leer() = valor
        override fun guardar(value: OrganizacionAltaPendiente) { valor = value }
        override fun limpiar() { valor = null }
    }
    private var seleccionada: Organization? = null
    private var creada: Organization? = null
    private var login = false

    private fun controller() = OrganizacionSelectorController(
        activity = app, initialSnapshot = snapshot, publish = {},
        didSelect = { org, _ -> seleccionada = org }, loginRequired = { login = true },
        repository = repo, journal = journal, didCreate = { org, _ -> creada = org },
    ).also { SecureSessionStore(app).save(snapshot) }

    private fun OrganizacionSelectorController.esperar(accion: OrganizacionSelectorController.() -> Unit) {
        accion()
        // At most 500 rounds with a 5 ms sleep each, about 2.5 s in all. The loop returns as soon
        // as state.ocupada is false; if the controller is still busy at the end, it returns anyway
        // and the assertions run on whatever state exists.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!state.ocupada) return
            Thread.sleep(5)
        }
    }

    @Test
    fun blankOrEquivalentOwnNamesAreNotSent() {
        val c = controller()
        c.esperar { cargar() }
        c.nueva()
        c.editarNombre("   ")
        // A blank name is refused without any request, so crear is called directly, outside
        // esperar.
        c.crear()
        assertEquals("Escribe el nombre de la organización.", c.state.error)
        // Width, case and repeated spaces do not make a different name for an owned organization.
        c.editarNombre("ＣＡＦÉ norte ")
        // The match is found in the already loaded list, so nothing is sent and nothing is
        // journaled.
        c.crear()
        assertEquals("Ya tienes una organización con ese nombre. Selecciónala o escribe un nombre distinto.", c.state.aviso)
        assertEquals(cafe, c.state.encontrada)
        assertTrue(repo.enviadas.isEmpty())
        assertNull(journal.valor)
        // A same-named organization the user does not own does not block.
        c.editarNombre("bodega sur")
        // The name is sent as typed, in lower case, and a successful creation leaves no journal
        // entry.
        c.esperar { crear() }
        assertEquals(listOf("bodega sur"), repo.enviadas)
        assertEquals("bodega sur", creada?.name)
        assertNull(journal.valor)
    }

    @Test
    fun aJournaledNameLongerThan255IsRefused() {
        // A leftover attempt whose name is one character over 255.
        journal.valor = OrganizacionAltaPendiente("x".repeat(256))
        val c = controller()
        c.esperar { cargar() }
        // Loading finds no organization with the journaled name and offers a retry instead of
        // failing.
        assertEquals("La organización aún no aparece en tu lista. Puedes reintentar su creación.", c.state.aviso)
        // The retry checks the name first and refuses it, so the repository is never called.
        c.crear()
        assertEquals("Escribe el nombre de la organización.", c.state.error)
        assertTrue(repo.enviadas.isEmpty())
    }

    @Test
    fun anUncertainCreationKeepsTheNameUntilAReloadSettlesIt() {
        val c = controller()
        c.esperar { cargar() }
        c.nueva()
        c.editarNombre("Acme")
        // The 409 is treated as an uncertain outcome: the error asks to check the list, and the
        // name stays in the journal.
        repo.fallo = CapturaHttpException(409, "")
        c.esperar { crear() }
        val incierto = "No pudimos comprobar si la organización quedó creada. Reintenta para consultar tu lista antes de crear otra."
        assertEquals(incierto, c.state.error)
        assertEquals("Acme", journal.valor?.nombre)
        // Before sending again the list is read; the name is absent, so a new attempt is allowed.
        c.esperar { crear() }
        // Still one attempt: this crear first reads the list, and the success fake does not fire
        // because the name is not sent yet.
        assertEquals(1, repo.enviadas.size)
        assertTrue(c.state.puedeReintentarAlta)
        // A 503 is also uncertain, so the second real attempt keeps the journal entry.
        repo.fallo = CapturaHttpException(503, "")
        c.esperar { crear() }
        assertEquals(listOf("Acme", "Acme"), repo.enviadas)
        assertEquals(incierto, c.state.error)
        assertEquals("Acme", journal.valor?.nombre)
        // The organization shows up after all: it is offered instead of a third attempt.
        val acme = Organization(OrganizationId("3b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"), "Acme")
        repo.lista = repo.lista + OrganizacionOpcion(acme, true)
        // reintentar reloads the list, finds the owned Acme, and offers it instead of sending a
        // third request.
        c.esperar { reintentar() }
        assertEquals("Encontramos una organización tuya con ese nombre. Puedes seleccionarla para continuar.", c.state.aviso)
        // Selecting the organization that was found ends the pending attempt and clears the
        // journal.
        c.seleccionar(acme)
        assertEquals(acme, seleccionada)
        assertNull(journal.valor)
    }

    @Test
    fun aDefinitiveRejectionDropsTheAttemptAndA401AsksToSignIn() {
        val c = controller()
        c.esperar { cargar() }
        c.nueva()
        c.editarNombre("Acme")
        // A 400 is a definitive rejection: the attempt is dropped from the journal.
        repo.fallo = CapturaHttpException(400, "")
        c.esperar { crear() }
        assertEquals("No pudimos crear la organización. Revisa el nombre y vuelve a intentarlo.", c.state.error)
        assertNull(journal.valor)
        // With 401 the name is journaled again and loginRequired fires, so the attempt survives
        // signing in.
        repo.fallo = CapturaHttpException(401, "")
        c.esperar { crear() }
        assertEquals("Inicia sesión para continuar. Conservamos tu intento.", c.state.error)
        assertEquals("Acme", journal.valor?.nombre)
        assertTrue(login)
    }
}
