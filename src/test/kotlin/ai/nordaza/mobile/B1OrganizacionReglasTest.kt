/*
 * Checks the validations the organization page runs before any request: the free functions
 * validarContexto and padresValidos, and the error messages OrganizacionController publishes from
 * guardarNodo and invitar. The controller helper saves a session, gives the controller a callback
 * that records each published state in publicado, and then writes a ready OrganizacionState into
 * its state field. Every assertion reads publicado right after one call, so it checks only the
 * message that call published. The role passed in decides whether a request that passes validation
 * is then refused by permission.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationRole
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Organization page rules checked before anything is sent: context, nodes and invitations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B1OrganizacionReglasTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val a = "8b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"
    private val b = "9b8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"
    private val c = "ab8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"
    /**
     * A three-level chain a → b → c (business unit, department, team), used to test which parents
     * a node may take.
     */
    private val nodos = listOf(
        NodoOrganizacion(a, null, "UNIDAD_NEGOCIO", 1, "Norte", null, false, false, false),
        NodoOrganizacion(b, a, "AREA_DEPARTAMENTO", 1, "Ventas", null, false, false, false),
        NodoOrganizacion(c, b, "EQUIPO", 1, "Equipo 1", null, false, false, false),
    )
    /**
     * Most recent state handed to the publish callback; each check reads its error.
     */
    private var publicado: OrganizacionState? = null

    // The controller loads its state over HTTP; here the loaded state is put in place directly.
    private fun controller(rol: OrganizationRole): OrganizacionController {
        val snapshot = SessionSnapshot(
            AuthenticatedSession("ana", SessionTokens("t", null, null, Long.MAX_VALUE)),
            OrganizationId("bb8c6c5e-5d43-4f0e-9d1c-1a2b3c4d5e6f"),
        )
        SecureSessionStore(app).save(snapshot)
        val controller = OrganizacionController(app, snapshot, { publicado = it })
        // getDeclaredField looks only at fields declared on OrganizacionController, and
        // isAccessible lifts the visibility check. Renaming or moving the field breaks this helper
        // at run time, not at compile time.
        OrganizacionController::class.java.getDeclaredField("state").apply { isAccessible = true }.set(
            controller,
            OrganizacionState(
                contexto = DatosContextoOrganizacion(1, "Acme", "Pan", listOf("Honduras"), rol),
                estructura = EstructuraOrganizacion(1, nodos),
                colaboradores = ColaboradoresOrganizacion(1, "Ana", "ana@acme.hn", emptyList(), emptyList()),
                cargando = false,
            ),
        )
        return controller
    }

    @Test
    fun contextNeedsANameAnActivityAndDistinctCountries() {
        // 256 characters is one past the 255 stated in the message.
        assertEquals("Escribe el nombre de la organización (hasta 255 caracteres).", validarContexto("x".repeat(256), "Pan", listOf("Honduras")))
        // An activity made only of a space counts as missing.
        assertEquals("Describe la actividad y el objetivo general (hasta 4000 caracteres).", validarContexto("Acme", " ", listOf("Honduras")))
        // A repeated country is refused with the country message, not accepted as a single
        // country.
        assertEquals("Selecciona los países donde opera.", validarContexto("Acme", "Pan", listOf("Honduras", "Honduras")))
        // Null means the context is valid.
        assertNull(validarContexto("Acme", "Pan", listOf("Honduras")))
    }

    @Test
    fun aNodeNeedsANameAParentOutsideItselfAndALocationInTheOrganizationsCountries() {
        // For b, the result leaves out b itself and its child c, so only a remains.
        assertEquals(listOf(a), padresValidos(nodos, b).map { it.id })
        val controller = controller(OrganizationRole.OBSERVADOR)
        // A name made only of spaces is refused before parent or location are looked at.
        controller.guardarNodo(null, "EQUIPO", "  ", null)
        assertEquals("Escribe el nombre del nodo (hasta 255 caracteres).", publicado?.error)
        // Making c the parent of b would turn the chain into a loop, since c already hangs below
        // b.
        controller.guardarNodo(b, "AREA_DEPARTAMENTO", "Ventas", c)
        assertEquals("Selecciona un nodo superior de esta organización.", publicado?.error)
        // The organization's context lists only Honduras, so a location in Panamá must be refused.
        val panama = UbicacionVacante("Panamá", "Colón", "Colón", 9.35, -79.9, PrecisionUbicacion.CIUDAD, "pa-colon")
        controller.guardarNodo(null, "SUCURSAL_UBICACION", "Colón", a, 1, panama)
        assertEquals("Confirma una ubicación en uno de los países de la organización.", publicado?.error)
        // A valid node then meets the role check: an observer may only read.
        controller.guardarNodo(null, "SUCURSAL_UBICACION", "Colón", a, 1, panama.copy(pais = "Honduras"))
        assertEquals("Tu acceso permite consultar esta organización.", publicado?.error)
    }

    @Test
    fun anInvitationNeedsAnEmailAndADelegableRole() {
        val controller = controller(OrganizationRole.GESTOR)
        // The domain has no dot, so the address is refused.
        controller.invitar("luis@acme", "GESTOR")
        assertEquals("Escribe el correo de la persona y selecciona su acceso.", publicado?.error)
        // OWNER is not a role that can be handed out by invitation.
        controller.invitar("luis@acme.hn", "OWNER")
        assertEquals("Escribe el correo de la persona y selecciona su acceso.", publicado?.error)
        // A 258-character address is refused with the same message.
        controller.invitar("a".repeat(250) + "@acme.hn", "GESTOR")
        assertEquals("Escribe el correo de la persona y selecciona su acceso.", publicado?.error)
        // A valid invitation from someone who is not the owner is refused by role.
        controller.invitar(" Luis@Acme.hn ", "OBSERVADOR")
        assertEquals("Tu acceso permite consultar esta organización.", publicado?.error)
    }
}
