/*
 * Tests the guided organization setup at two levels: the pure InicioGuiado functions for answer
 * limits, missing data and the pending check, and InicioGuiadoController driven step by step
 * against an in-memory gateway. The gateway records every create and save, can be set to fail, and
 * works only through its with-countries methods, because the plain ones throw. The controller
 * reports through publish, so tests read the last published state; esperar pumps the main looper
 * until that state stops being ocupado.
 */
package ai.nordaza.mobile

import ai.nordaza.data.PerfilOrganizacionConPaises
import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Guided start: what an answer may be, when setup is pending, and whether it creates or updates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B1InicioGuiadoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val orgId = OrganizationId("4b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f")
    private val completo = OrganizationProfile("Acme", "Pan", "Pan", "Pan", emptyList(), emptyList(), null, "Honduras")

    private val gateway = object : InicioGuiadoGateway {
        // remoto stands for what the server holds: Acme with a blank activity and description and
        // no purpose, so ACTIVIDAD is the missing answer for an existing organization.
        var remoto = PerfilOrganizacionConPaises(completo.copy(primaryActivity = "", shortDescription = "", generalPurpose = null), listOf("Honduras"))
        val creadas = mutableListOf<Triple<String, PerfilOrganizacionConPaises, String?>>()
        val guardadas = mutableListOf<PerfilOrganizacionConPaises>()
        var falloAlta: Exception? = null
        // The plain create and save throw, so the test fails if the controller calls them instead
        // of the with-countries versions.
        override fun crear(requestId: String, profile: OrganizationProfile) = error("sin países")
        override fun crearConPaises(requestId: String, value: PerfilOrganizacionConPaises, actividadObjetivo: String?): Organization {
            creadas += Triple(requestId, value, actividadObjetivo)
            // The call is recorded before the optional failure, so a failed attempt still appears
            // in creadas and its request id can be compared with the retry.
            falloAlta?.let { throw it }
            return Organization(orgId, value.perfil.organizationName)
        }
        override fun guardar(organizationId: OrganizationId, profile: OrganizationProfile) = error("sin países")
        override fun guardarConPaises(organizationId: OrganizationId, value: PerfilOrganizacionConPaises) { guardadas += value }
        override fun perfil(organizationId: OrganizationId) = remoto.perfil
        override fun perfilConPaises(organizationId: OrganizationId) = remoto
    }
    private var estado: InicioGuiadoState? = null
    private var puestos = false
    private var lista: Organization? = null

    private fun controller(org: OrganizationId?): InicioGuiadoController {
        // The expiry is Long.MAX_VALUE so the tokens never count as expired, and the snapshot is
        // saved so that the store holds the session the controller later updates.
        val snapshot = SessionSnapshot(AuthenticatedSession("ana", SessionTokens("t", null, null, Long.MAX_VALUE)), org)
        SecureSessionStore(app).save(snapshot)
        return InicioGuiadoController(
            activity = app, snapshot = snapshot, publish = { estado = it }, abrirPuestos = { puestos = true },
            loginRequired = {}, organizationReady = { _, creada -> lista = creada }, gateway = gateway,
        )
    }

    /**
     * Runs the action, then up to 500 times idles the main looper, returns as soon as ocupado is
     * not true and otherwise sleeps 5 ms, so it waits about 2.5 s at most and then returns without
     * failing.
     */
    private fun esperar(accion: () -> Unit) {
        accion()
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (estado?.ocupado != true) return
            Thread.sleep(5)
        }
    }

    @Test
    fun answersAreCutToTheirLimitAndBlankAnswersRefused() {
        val vacio = InicioGuiado.vacio("")
        // Three hundred characters with leading spaces come back capped at 255.
        assertEquals(255, InicioGuiado.responder(vacio, DatoInicio.NOMBRE, "  " + "n".repeat(300)).organizationName.length)
        assertThrows(IllegalArgumentException::class.java) { InicioGuiado.responder(vacio, DatoInicio.PAIS, "  ") }
        // The activity limit depends on the state: 4000 characters for a new organization and 255
        // otherwise.
        assertEquals(4000, InicioGuiado.limite(InicioGuiadoState(nuevaOrganizacion = true), DatoInicio.ACTIVIDAD))
        assertEquals(255, InicioGuiado.limite(InicioGuiadoState(nuevaOrganizacion = false), DatoInicio.ACTIVIDAD))
        // The purpose follows a new activity only while it merely repeated the old one.
        assertEquals("Café", InicioGuiado.responder(completo, DatoInicio.ACTIVIDAD, "Café").generalPurpose)
        assertEquals("Propio", InicioGuiado.responder(completo.copy(generalPurpose = "Propio"), DatoInicio.ACTIVIDAD, "Café").generalPurpose)
    }

    @Test
    fun setupIsPendingWhileDataIsMissingOrACreationIsOpen() {
        // An empty profile is missing name, activity and country, in that order.
        assertEquals(listOf(DatoInicio.NOMBRE, DatoInicio.ACTIVIDAD, DatoInicio.PAIS), InicioGuiado.faltantes(InicioGuiado.vacio("")))
        // A missing country makes setup pending; with a complete profile the other arguments
        // decide, and the last two cases differ only in "NOMBRE" against an empty string.
        assertTrue(InicioGuiado.configuracionPendiente(completo.copy(countryOrTerritory = null), true, true, null, false))
        assertFalse(InicioGuiado.configuracionPendiente(completo, true, true, "NOMBRE", true))
        assertTrue(InicioGuiado.configuracionPendiente(completo, false, false, null, true))
        assertTrue(InicioGuiado.configuracionPendiente(completo, false, true, "NOMBRE", false))
        assertFalse(InicioGuiado.configuracionPendiente(completo, false, true, "", false))
    }

    @Test
    fun withoutAnOrganizationTheAnswersCreateOneAndRetriesKeepTheRequestId() {
        val c = controller(null)
        esperar { c.cargar() }
        // The two calls step past the opening screens before the first question is asked.
        c.continuar()
        c.continuar()
        c.responder("  Acme  ")
        c.continuar()
        // A blank answer does not advance.
        c.continuar()
        assertEquals(DatoInicio.ACTIVIDAD, InicioGuiado.datoActual(estado!!))
        c.responder("Vendemos pan")
        c.continuar()
        // Entries are trimmed, duplicates and blanks dropped, leaving only Honduras.
        c.seleccionarPaises(listOf(" Honduras ", "Honduras", ""))
        // The first create fails, and the resulting error says the answers are kept and offers a
        // retry.
        gateway.falloAlta = IllegalStateException("http_status_503")
        esperar { c.continuar() }
        assertEquals(
            "No pude terminar de crear tu organización. Tus respuestas están guardadas en este dispositivo; pulsa Reintentar para continuar.",
            estado?.error,
        )
        gateway.falloAlta = null
        esperar { c.continuar() }
        // The failed attempt and the retry carry the same request id, and the retry also sends the
        // activity as actividadObjetivo.
        val (primero, segundo) = gateway.creadas
        assertEquals(primero.first, segundo.first)
        assertEquals("Acme", segundo.second.perfil.organizationName)
        assertEquals(listOf("Honduras"), segundo.second.paises)
        assertEquals("Vendemos pan", segundo.third)
        // A new organization is only created, never saved through guardarConPaises.
        assertTrue(gateway.guardadas.isEmpty())
        assertEquals("Acme", lista?.name)
        // A successful creation selects the new organization in the stored session and reports it
        // through organizationReady.
        assertEquals(orgId, SecureSessionStore(app).load()?.selectedOrganizationId)
    }

    @Test
    fun anExistingOrganizationGetsOnlyTheMissingAnswerWritten() {
        val c = controller(orgId)
        esperar { c.cargar() }
        // Pending setup opens with the welcome, then asks only what is missing.
        assertTrue(estado!!.bienvenida)
        c.continuar()
        c.continuar()
        assertEquals(DatoInicio.ACTIVIDAD, InicioGuiado.datoActual(estado!!))
        c.responder("Vendemos pan")
        esperar { c.continuar() }
        // Only the missing activity is written; the countries come from the remote profile
        // unchanged.
        assertEquals("Vendemos pan", gateway.guardadas.single().perfil.primaryActivity)
        assertEquals(listOf("Honduras"), gateway.guardadas.single().paises)
        assertTrue(gateway.creadas.isEmpty())
        // After the save the logo step follows, and the puestos screen is not opened.
        assertTrue(estado!!.logoPaso)
        assertFalse(puestos)
    }

    @Test
    fun aChangeMadeElsewhereMeanwhileStopsTheSave() {
        val c = controller(orgId)
        esperar { c.cargar() }
        c.continuar()
        c.continuar()
        c.responder("Vendemos pan")
        // The remote activity changes after the profile was loaded, so at save time the server no
        // longer matches and nothing is written.
        gateway.remoto = gateway.remoto.copy(perfil = gateway.remoto.perfil.copy(primaryActivity = "Vendemos café"))
        esperar { c.continuar() }
        assertEquals("No pude guardar el contexto. Tus respuestas siguen aquí; pulsa Reintentar para continuar.", estado?.error)
        assertTrue(gateway.guardadas.isEmpty())
    }
}
