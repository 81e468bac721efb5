/*
 * Tests that drive VacanteCoordinator through its calls. comenzar hands out a token, preparada
 * installs a preparation for that token, editar sets the form, comenzarCreacion builds a request,
 * and creada or fallida settle it. The shared fixtures describe one organization, one located node
 * and puesto revision 4, which lets the coordinator check preparations and confirmations against
 * them. After each call the tests read coordinator.state for pantalla, aviso, error, errores and
 * solicitudPendiente. They read recuperacion() for the draft kept so the work can be resumed.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.OrganizationalNodeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** VacanteCoordinator: preparing a vacancy, creating it with a confirmed id, and the pending confirmation. */
class D1VacanteCoordinatorTest {
    /**
     * The coordinator's organization. The preparation's descripcion and every confirmation must
     * carry this same id, or the call is refused.
     */
    private val org = "o1"
    private val sede = UbicacionVacante("CO", "Bogotá", "Cundinamarca", 4.7, -74.1, PrecisionUbicacion.CIUDAD, "c1")
    private val nodo = NodoVacante("n1", "Sede", OrganizationalNodeType.SUCURSAL_UBICACION.name, sede)
    private val descripcion = CapturaPuesto(puestoId = "p1", organizacionId = org, revision = 4, nombre = "Cajero")
    /**
     * Every revision number here agrees on 4, matching descripcion. The first test shows that
     * lowering revisionConfirmada to 3 is refused.
     */
    private val preparacion = PreparacionVacante("p1", 4, 4, descripcion, listOf(nodo), listOf("CO"))
    /**
     * This form passes validation without a form location of its own; node n1 carries the Bogotá
     * location.
     */
    private val valido = FormularioVacante(
        nodoIds = setOf("n1"), modalidad = ModalidadTrabajo.PRESENCIAL, plazas = "2",
        tipoContrato = TipoContratoVacante.PERMANENTE, fechaIncorporacion = "2030-01-15",
    )

    /**
     * Leaves the coordinator on the form with a valid draft, ready for comenzarCreacion.
     */
    private fun preparado(): VacanteCoordinator = VacanteCoordinator(org).apply {
        preparada(comenzar(), preparacion)
        editar(valido)
    }

    /**
     * Builds a server confirmation with 4 as its first summary number. The defaults match the
     * fixtures, so each refusal below varies exactly one of id, revision or organization.
     */
    private fun guardada(id: String, revision: Long = 4, organizacion: String = org) = VacanteGuardada(
        VacanteResumen(id, "p1", "Cajero", 2, "PERMANENTE", listOf(nodo), "2030-01-01T00:00:00Z", ModalidadTrabajo.PRESENCIAL, 3),
        revision, descripcion.copy(revision = revision, organizacionId = organizacion), null, null, "",
    )

    @Test
    fun aPreparationMustBelongToThePuestoRevisionAndOrganization() {
        val coordinator = VacanteCoordinator(org)
        // The token ties the later preparada call to this comenzar call.
        val token = coordinator.comenzar()
        assertThrows(IllegalArgumentException::class.java) {
            coordinator.preparada(token, preparacion.copy(revisionConfirmada = 3))
        }
        assertThrows(IllegalArgumentException::class.java) {
            coordinator.preparada(token, preparacion.copy(descripcion = descripcion.copy(organizacionId = "otra")))
        }
        // A stale token is ignored.
        coordinator.preparada(token - 1, preparacion)
        assertEquals(PantallaVacante.SELECCION, coordinator.state.pantalla)
        // Only the preparation delivered with the current token moves the screen from SELECCION to
        // FORMULARIO.
        coordinator.preparada(token, preparacion)
        assertEquals(PantallaVacante.FORMULARIO, coordinator.state.pantalla)
    }

    @Test
    fun aSavedDraftIsReusedWithTheNodesStillOffered() {
        val coordinator = VacanteCoordinator(org)
        // The recovered draft for puesto p1, revision 4, still names "viejo", a node the
        // preparation no longer offers.
        coordinator.instalarRecuperacion(VacanteRecuperacion("p1", 4, valido.copy(nodoIds = setOf("n1", "viejo"))))
        coordinator.preparada(coordinator.comenzar(), preparacion)
        // Preparing drops "viejo", keeps n1, and explains the change through aviso rather than
        // error.
        assertEquals(setOf("n1"), coordinator.state.formulario.nodoIds)
        assertEquals(
            "El puesto o sus ubicaciones cambiaron. Conservamos los datos de tu vacante; revisa la descripción y vuelve a seleccionar las ubicaciones que ya no estén disponibles.",
            coordinator.state.aviso,
        )
    }

    @Test
    fun creationIsRefusedWithTheFormErrors() {
        val coordinator = VacanteCoordinator(org).apply { preparada(comenzar(), preparacion) }
        // The form names a node that is not offered and asks for 0 places.
        coordinator.editar(valido.copy(nodoIds = setOf("otro"), plazas = "0"))
        // comenzarCreacion returns null while errors exist. The unknown node produces three of the
        // four messages: destination type, location and availability.
        assertNull(coordinator.comenzarCreacion())
        assertEquals(
            listOf(
                "Selecciona un tipo de destino compatible con la modalidad de trabajo.",
                "Selecciona el país y la ciudad; después elige si deseas señalar una ubicación específica.",
                "Indica una cantidad de plazas entre 1 y 999.",
                "Selecciona una ubicación disponible para esta organización.",
            ),
            coordinator.state.errores,
        )
    }

    @Test
    fun theConfirmationMustMatchTheRequestIdAndRevision() {
        val coordinator = preparado()
        val solicitud = requireNotNull(coordinator.comenzarCreacion(DestinoVacanteGuardada.LISTA_VACANTES))
        // The request id is stored in the recovery draft before any confirmation, so a resumed
        // session can resend the same id.
        assertEquals(solicitud.requestId, coordinator.recuperacion()?.requestId)
        // The saved vacancy's id must equal the request id. Revision 5 and organization "otra" are
        // also refused, and all three refusals leave the request pending.
        assertThrows(IllegalArgumentException::class.java) { coordinator.creada(solicitud, guardada("otro-id")) }
        assertThrows(IllegalArgumentException::class.java) { coordinator.creada(solicitud, guardada(solicitud.requestId, revision = 5)) }
        assertThrows(IllegalArgumentException::class.java) { coordinator.creada(solicitud, guardada(solicitud.requestId, organizacion = "otra")) }
        assertNotNull(coordinator.state.solicitudPendiente)
        // A matching confirmation with destination LISTA_VACANTES lands on the vacancy list. The
        // new vacancy comes first there, and the recovery draft is cleared.
        coordinator.creada(solicitud, guardada(solicitud.requestId))
        assertEquals(PantallaVacante.LISTA_VACANTES, coordinator.state.pantalla)
        assertEquals("Tu vacante está guardada y disponible para un próximo proceso.", coordinator.state.aviso)
        assertEquals(solicitud.requestId, coordinator.state.vacantes.first().vacanteId)
        assertNull(coordinator.recuperacion())
    }

    @Test
    fun aPendingCreationBlocksLeavingAndIsResentWithTheSameId() {
        val coordinator = preparado()
        val solicitud = requireNotNull(coordinator.comenzarCreacion(DestinoVacanteGuardada.PREPARAR_PROCESO))
        // A 503 leaves it unknown whether the vacancy was saved, so the request stays pending.
        coordinator.fallida(CapturaHttpException(503, ""))
        assertEquals(
            "No pudimos comprobar si la vacante quedó guardada. Reintenta para recuperar la confirmación sin crear otra.",
            coordinator.state.error,
        )
        // volver returns false and keeps the form open while a creation is still unconfirmed.
        assertFalse(coordinator.volver())
        assertEquals(
            "Primero recupera la confirmación de esta vacante. También puedes salir y retomarla después.",
            coordinator.state.aviso,
        )
        assertEquals(PantallaVacante.FORMULARIO, coordinator.state.pantalla)
        // A retry returns the very same request object, so the server sees the same id again.
        assertSame(solicitud, coordinator.comenzarCreacion())
        coordinator.creada(solicitud, guardada(solicitud.requestId))
        // The PREPARAR_PROCESO destination ends on the GUARDADA screen instead of the list.
        assertEquals(PantallaVacante.GUARDADA, coordinator.state.pantalla)
    }

    @Test
    fun aDefinitiveRejectionDropsThePendingRequest() {
        val coordinator = preparado()
        requireNotNull(coordinator.comenzarCreacion())
        // A 422 counts as a definitive rejection. The pending request and the recovered request id
        // are dropped.
        coordinator.fallida(CapturaHttpException(422, "{}"))
        assertNull(coordinator.state.solicitudPendiente)
        assertNull(coordinator.recuperacion()?.requestId)
        assertEquals("El puesto o sus ubicaciones cambiaron. Revisa los datos antes de continuar.", coordinator.state.error)
        // A fresh request is built after the rejection. The 401 then keeps it pending, so the user
        // can sign in and retry it.
        requireNotNull(coordinator.comenzarCreacion())
        coordinator.fallida(CapturaHttpException(401, ""))
        assertNotNull(coordinator.state.solicitudPendiente)
        assertEquals("Inicia sesión para continuar. Conservamos los datos de tu vacante.", coordinator.state.error)
    }
}
