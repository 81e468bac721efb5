/*
 * Drives MainActivity under Robolectric through its organization flows (choosing, creating, guided
 * start, organization page, collaborators, logo and home context) and checks each outcome three
 * ways: visible text and test tags, the server's organization objects, and the selection saved in
 * SecureSessionStore. Each test seeds `orgs` for owner "sub-ana", launches the activity through
 * Host, signs in, then taps and types by test tag. Setting `respuestasPerdidas` to 1 makes the
 * next answer get lost, which exercises the error and retry paths.
 */
package ai.nordaza.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host
import standin.StandInServer

/** The organization jobs from MainActivity: picker, creation, guided start, organization page, logo, context. */
@RunWith(RobolectricTestRunner::class)
class OrganizacionJobsTest {
    /**
     * JUnit builds a new instance for each test method, so this reset runs before every test and
     * no organizations, members or lost-answer counters carry over between tests.
     */
    private val server = StandInServer.shared.reset()
    /**
     * Tests seed data here before launching and read it afterwards to confirm what the app
     * actually sent.
     */
    private val orgs = server.organizaciones
    /**
     * Reading the saved session shows whether a selection was persisted, not just displayed.
     */
    private val store = SecureSessionStore(RuntimeEnvironment.getApplication())

    /**
     * Also used on its own in s7 to relaunch after `finish`, so state that lives only in storage
     * can be checked.
     */
    private fun start() = Host(MainActivity::class.java).settle()
    private fun signedIn() = start().tap("login-iniciar")

    /** An organization Ana owns whose profile is complete, so no guided start opens. */
    private fun talleres(vararg paises: String = arrayOf("España")) =
        orgs.crear("sub-ana", "Talleres Norte").also { orgs.completarPerfil(it.id, "Reparamos coches", paises.toList()) }

    /**
     * Picks inline from the home list, reopens the picker, hits one lost answer, retries, and
     * switches organization.
     */
    @Test
    fun s6ChoosesInlineAndThroughThePickerWhichRetries() {
        val norte = orgs.crear("sub-ana", "Talleres Norte", "GESTOR")
        val sur = orgs.crear("sub-ana", "Clínica Sur", "OBSERVADOR")
        val host = signedIn().tap("organizacion-elegir-${norte.id}")
        assertTrue(host.hasText("Organizacion: Talleres Norte"))
        host.tap("inicio-cambiar-organizacion")
        assertTrue(host.hasText("Talleres Norte — Miembro (predeterminada)") && host.hasText("Clínica Sur — Miembro"))
        host.tap("organization-selector-close")
        assertFalse(host.hasTag("organization-selector-dialog"))
        // The next picker load loses its answer, so the dialog must show the error and offer
        // retry.
        orgs.respuestasPerdidas = 1
        host.tap("inicio-cambiar-organizacion")
        assertTrue(host.hasText("No pudimos consultar tus organizaciones."))
        host.tap("organization-selector-retry").tap("organization-select-${sur.id}")
        // For Clínica Sur, created as OBSERVADOR, the test also requires that the
        // inicio-crear-puesto action is absent.
        assertTrue(host.hasText("Organizacion: Clínica Sur") && !host.hasTag("inicio-crear-puesto"))
        assertEquals(sur.id, store.load()?.selectedOrganizationId?.value)
    }

    @Test
    fun s7CreatesFromThePickerKeepingItsJournalThroughA409() {
        talleres()
        val host = signedIn().tap("inicio-cambiar-organizacion").tap("organization-create-another")
        // Padding, repeated spaces and case differ from "Talleres Norte", yet the assertion
        // expects a duplicate, so the comparison must ignore them.
        host.type("organization-create-name", "  talleres   NORTE ").tap("organization-create-confirm")
        assertTrue(host.hasText("Ya tienes una organización con ese nombre.") && host.hasText("Usar Talleres Norte"))
        // Made meanwhile on another device: the server refuses the name and the attempt stays journaled.
        host.type("organization-create-name", "Panadería Sol")
        // Created on the server after the name was typed, so the app's create request conflicts
        // with it.
        val sol = orgs.crear("sub-ana", "Panadería Sol")
        host.tap("organization-create-confirm")
        assertTrue(host.hasText("No pudimos comprobar si la organización quedó creada."))
        // Closing and calling start again checks that the journaled attempt survives a new
        // activity and is offered as "organization-select-found".
        host.finish()
        val again = start().tap("inicio-cambiar-organizacion")
        assertTrue(again.hasText("Encontramos una organización tuya con ese nombre."))
        again.tap("organization-select-found")
        assertEquals(sol.id, store.load()?.selectedOrganizationId?.value)
        again.tap("inicio-cambiar-organizacion").tap("organization-create-another")
            .type("organization-create-name", "Clínica Luna").tap("organization-create-confirm")
        // `single` fails if the create ran twice or not at all.
        val luna = orgs.de("sub-ana").single { it.nombre == "Clínica Luna" }
        assertEquals(luna.id, store.load()?.selectedOrganizationId?.value)
        // The new organization's guided start asks what it lacks and updates its profile.
        again.tap("inicio-continuar").tap("inicio-continuar")
        again.type("inicio-respuesta", "Clínica veterinaria").tap("inicio-continuar")
        again.type("paises-busqueda", "Méx").tap("pais-opcion-México").tap("inicio-continuar")
        assertTrue(again.hasTag("inicio-logo"))
        assertEquals("Clínica veterinaria", luna.perfil?.getString("primaryActivity"))
        assertEquals(listOf("México"), luna.paises)
        assertTrue(again.tap("inicio-salir").hasText("Clínica veterinaria"))
    }

    @Test
    fun s8GuidedStartCreatesTheOrganizationThenLogoTutorialAndMisPuestos() {
        val host = signedIn()
        assertTrue(host.hasTag("inicio-bienvenida-0"))
        host.tap("inicio-continuar").tap("inicio-continuar")
        host.type("inicio-respuesta", "Panadería Sol").tap("inicio-continuar")
        host.type("inicio-respuesta", "Horneamos pan de masa madre y lo repartimos en el barrio").tap("inicio-continuar")
        host.type("paises-busqueda", "Esp").tap("pais-opcion-España").type("paises-busqueda", "Portu").tap("pais-opcion-Portugal")
        // Created just before the final continue, so the create is refused and the flow returns to
        // the NOMBRE step.
        orgs.crear("sub-ana", "Panadería Sol")
        host.tap("inicio-continuar")
        assertTrue(host.hasTag("inicio-NOMBRE") && host.hasText("Ya tienes una organización con ese nombre."))
        host.type("inicio-respuesta", "Panadería Sol del Barrio").tap("inicio-continuar")
        val creada = orgs.de("sub-ana").single { it.nombre == "Panadería Sol del Barrio" }
        // The countries chosen before the rename reach the server unchanged.
        assertEquals(listOf("España", "Portugal"), creada.paises)
        assertEquals(creada.id, store.load()?.selectedOrganizationId?.value)
        assertTrue(host.hasTag("inicio-logo"))
        host.tap("inicio-logo-saltar")
        // Tutorial pages 0 to 3 each need one continue before Mis Puestos opens.
        repeat(4) { page -> assertTrue(host.hasTag("inicio-tutorial-$page")); host.tap("inicio-continuar") }
        // Mis Puestos opens on the creation of the first position.
        assertTrue(host.hasTag("crear-puesto"))
    }

    @Test
    fun s9OrganizationPageEditsContextAndNodesRetriesAndGoesHome() {
        // Two countries are expected joined as "España · México" on the page.
        val org = talleres("España", "México")
        val sede = orgs.agregarNodo(org.id, "UNIDAD_NEGOCIO", "Sede central")
        val taller = orgs.agregarNodo(org.id, "AREA_DEPARTAMENTO", "Taller", sede.id).apply { usos += "vacante:taller" }
        val host = signedIn().tap("inicio-mi-organizacion")
        assertTrue(host.hasText("España · México") && host.hasText("Dentro de: Sede central") && host.hasText("En uso"))
        // Save comes before cancel, so the assertions show that cancelling after a save keeps the
        // saved activity.
        host.tap("organization1039-edit-context").type("organization1039-activity", "Reparamos coches y motos")
            .tap("organization1039-save-context").tap("organization1039-cancel-context")
        assertEquals("Reparamos coches y motos", org.actividadObjetivo)
        assertTrue(host.hasText("Cambios guardados.") && host.hasText("Reparamos coches y motos"))
        // Builds a SUCURSAL_UBICACION node whose location is picked by country, then a city search
        // for "mad".
        host.tap("organization1039-create-node").type("organization1039-node-name", "Sucursal Madrid")
            .tap("organization1039-node-type-SUCURSAL_UBICACION").tap("organization1039-node-geo-1")
            .tap("ubicacion-pais").tap("ubicacion-pais-España").type("ubicacion-ciudad-busqueda", "mad")
            .tap("ubicacion-ciudad-ES-madrid").tap("organization1039-save-node")
        val sucursal = org.nodos.values.single { it.nombre == "Sucursal Madrid" }
        assertEquals("Madrid", sucursal.ubicacion?.getString("ciudad"))
        // The location is rendered as city, region and country joined by " · ".
        assertTrue(host.hasText("Madrid · Comunidad de Madrid · España"))
        host.tap("organization1039-node-delete-${taller.id}").tap("organization1039-node-delete-confirm")
        assertTrue(host.hasText("El nodo tiene puestos, vacantes o procesos vinculados.") && taller.id in org.nodos)
        // The answer to this edit is lost; the retry sends it again and the server replays its receipt.
        orgs.respuestasPerdidas = 1
        host.tap("organization1039-node-edit-${sede.id}").type("organization1039-node-name", "Sede Norte").tap("organization1039-save-node")
        // The server already applied the rename even though its answer was lost, so the retry must
        // replay rather than fail.
        assertEquals("Sede Norte", sede.nombre)
        assertTrue(host.hasText("No pudimos completar la operación.") && host.hasTag("organization1039-retry-save"))
        host.tap("organization1039-retry-save")
        assertTrue(host.hasText("Cambios guardados.") && !host.hasTag("organization1039-retry-save"))
        // Sucursal Madrid has no uses, so this deletion goes through and removes it from both
        // server and screen.
        host.tap("organization1039-node-delete-${sucursal.id}").tap("organization1039-node-delete-confirm")
        assertFalse(sucursal.id in org.nodos || host.hasText("Sucursal Madrid"))
        host.tap("organization1039-back")
        assertTrue(host.hasTag("inicio-mis-puestos") && host.hasText("Organizacion: Talleres Norte"))
    }

    @Test
    fun s10CollaboratorsAreInvitedResentRevokedAndShared() {
        val org = talleres()
        orgs.agregarMiembro(org.id, "sub-luis", "GESTOR")
        val host = signedIn().tap("inicio-compartir")
        assertTrue(host.hasText("Luis Gómez") && host.hasText("Gestor · activo"))
        // "marta@" is rejected before sending: the hint appears and no invitation exists.
        host.type("organization1039-invite-email", "marta@").tap("organization1039-invite")
        assertTrue(host.hasText("Escribe el correo de la persona y selecciona su acceso.") && org.invitaciones.isEmpty())
        host.type("organization1039-invite-email", "Marta.Ruiz@Talleres.example").tap("Gestor").tap("organization1039-invite")
        val invitacion = org.invitaciones.values.single()
        assertEquals("marta.ruiz@talleres.example" to "GESTOR", invitacion.email to invitacion.rol)
        assertTrue(host.hasText("Invitación: marta.ruiz@talleres.example") && host.hasText("Rol: Gestor • Pendiente"))
        host.tap("organization1039-share-link")
        // Sharing goes through a chooser intent; the shared intent is read from its EXTRA_INTENT.
        val compartido = host.started.single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(compartido.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(invitacion.url))
        val primerEnlace = invitacion.url
        host.tap("organization1039-invitation-resend-${invitacion.id}")
        // Resending replaces the link, so the url after the tap differs from `primerEnlace`.
        assertTrue(invitacion.url != primerEnlace && host.hasText("Accesos actualizados."))
        host.tap("organization1039-invitation-revoke-${invitacion.id}")
        assertTrue(org.invitaciones.isEmpty() && !host.hasText("Invitación: marta.ruiz@talleres.example"))
        // The revoke tag uses the collaborator id the server gives for "sub-luis", not the subject
        // string.
        host.tap("organization1039-revoke-${orgs.colaboradorId(org, "sub-luis")}").tap("organization1039-revoke-confirm")
        assertTrue("sub-luis" !in org.miembros && host.hasText("Aún no hay colaboradores."))
    }

    @Test
    fun s11LogoIsChosenUploadedAndRemovedAndATooLargeFileRefused() {
        val org = talleres()
        val app = RuntimeEnvironment.getApplication()
        // A real 300×120 PNG, so the accepted upload can report the "image/png" mime.
        val logo = File(app.cacheDir, "logo.png").also { file ->
            val image = BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 300, 120); color = Color.BLUE; fillOval(20, 10, 100, 100) }
            ImageIO.write(image, "png", file)
        }
        val grande = File(app.cacheDir, "grande.png").apply { writeBytes(ByteArray(11 * 1024 * 1024) { (it % 251).toByte() }) }
        val host = signedIn().tap("organizacion-logo-elegir")
        // Choosing a logo leaves exactly one pending result, a GET_CONTENT request that `answer`
        // completes.
        assertEquals(Intent.ACTION_GET_CONTENT, host.pendingResults.single().second.action)
        host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(grande)))
        // The oversized file is refused and nothing reaches the server's logo.
        assertTrue(host.hasText("Elige un logo JPG o PNG de hasta 10 MB.") && org.logo == null)
        host.tap("organizacion-logo-elegir").answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        assertEquals("image/png", org.logo?.getString("mime"))
        assertTrue(host.hasTag("organizacion-logo-imagen") && host.hasText("Logo actualizado."))
        host.tap("organizacion-logo-quitar")
        // Removing clears the server logo and restores the optional "add logo" prompt.
        assertNull(org.logo)
        assertTrue(!host.hasTag("organizacion-logo-imagen") && host.hasText("Agregar logo (opcional)"))
    }

    @Test
    fun s12HomeContextLoadsAndSavesTheProfileAndNodes() {
        val org = talleres("España", "Portugal")
        orgs.agregarNodo(org.id, "UNIDAD_NEGOCIO", "Sede central")
        val host = signedIn()
        // Home shows the activity set by `talleres` and the single seeded node.
        assertTrue(host.hasText("Reparamos coches") && host.hasText("1 nodos en la estructura"))
        host.tap("contexto-seccion-PROFILE").type("contexto-descripcion", "Taller mecánico de barrio").tap("contexto-guardar")
        assertTrue(host.hasText("Contexto guardado"))
        assertEquals("Taller mecánico de barrio", org.perfil?.getString("shortDescription"))
        // Saving only the description leaves the countries unchanged.
        assertEquals(listOf("España", "Portugal"), org.paises)
        host.tap("contexto-seccion-CREATE_NODE").tap("contexto-nodo-tipo-UNIDAD_NEGOCIO")
            .type("contexto-nodo-nombre", "Sede central").tap("contexto-nodo-crear")
        // A node with the same type and name as "Sede central" is refused.
        assertTrue(host.hasText("Ya existe un nodo de ese tipo con ese nombre."))
        host.tap("contexto-nodo-tipo-AREA_DEPARTAMENTO").type("contexto-nodo-nombre", "Taller de chapa").tap("contexto-nodo-crear")
        assertTrue(host.hasText("Nodo guardado") && host.hasText("Área o departamento: Taller de chapa"))
        assertEquals(listOf("Sede central", "Taller de chapa"), org.nodos.values.map { it.nombre })
        host.tap("contexto-seccion-HOME")
        // Returning home reloads the count, so it reads 2 after the new node.
        assertTrue(host.hasText("2 nodos en la estructura"))
    }
}
