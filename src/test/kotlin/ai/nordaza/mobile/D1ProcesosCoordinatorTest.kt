/*
 * Drives ProcesosCoordinator through launching, pausing, resuming and extending a hiring process.
 * Each operation follows the same pattern: a comenzar… call builds a SolicitudProceso (or returns
 * null when the operation is not allowed), and recibida checks the server's process against that
 * request before updating the list, the notice and the recovery record. A failed request is passed
 * to fallida, which either keeps the request pending for a retry or drops it, and volver only
 * allows leaving once nothing is pending.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CapturaPuesto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ProcesosCoordinator: launching with the typed checkpoint days, pausing and resuming, extending once. */
class D1ProcesosCoordinatorTest {
    private val org = "o1"
    /**
     * Saved vacancy v1 with revision 4, whose summary is loaded into the coordinator's list.
     */
    private val vacante = VacanteGuardada(
        VacanteResumen("v1", "p1", "Cajero", 2, "PERMANENTE", emptyList(), "2030-01-01T00:00:00Z"),
        4, CapturaPuesto(puestoId = "p1", organizacionId = org, revision = 4), null, null, "",
    )

    /**
     * Builds a process summary. The same dias value fills both day fields, and the application
     * link is built from the id.
     */
    private fun proceso(
        id: String,
        estado: EstadoProceso = EstadoProceso.CIRCULACION,
        aceptando: Boolean = true,
        version: Long = 3,
        dias: Int = 7,
        puedeAmpliar: Boolean = false,
        ampliado: Boolean = false,
    ) = ProcesoResumen(
        id, org, "v1", "Cajero", estado, version, aceptando, "2030-01-01", "2030-01-08", dias, dias, false, 0, 2,
        emptyList(), "https://app.example/a/$id", puedeAmpliar = puedeAmpliar, ampliado = ampliado,
    )

    /**
     * Loads the given processes and the vacancy, passing the value from comenzar() as the first
     * argument of listas.
     */
    private fun conProcesos(vararg procesos: ProcesoResumen) = ProcesosCoordinator(org).apply {
        listas(comenzar(), procesos.toList(), listOf(vacante.resumen))
    }

    @Test
    fun theLaunchSendsTheTypedCheckpointDays() {
        val coordinator = conProcesos()
        // Before a vacancy is selected and prepared, the day count cannot be set.
        assertFalse(coordinator.checkpointDias("10"))
        coordinator.seleccionar()
        coordinator.preparada(coordinator.comenzar(), "v1", vacante)
        // Preparing the vacancy fills the checkpoint days with 7.
        assertEquals("7", coordinator.state.diasHastaCheckpoint)
        // "x" is taken as text, but launching with it is refused and an error is set.
        assertTrue(coordinator.checkpointDias("x"))
        assertNull(coordinator.comenzarLanzamiento())
        assertEquals("Indica en cuántos días quieres revisar las aplicaciones.", coordinator.state.error)
        assertTrue(coordinator.checkpointDias("10"))
        // The recovery record keeps the days exactly as typed.
        assertEquals("10", coordinator.recuperacion()?.diasHastaCheckpoint)
        val lanzar = coordinator.comenzarLanzamiento() as SolicitudProceso.Lanzar
        // The launch request carries the parsed number 10 and the vacancy id.
        assertEquals(10, lanzar.diasHastaCheckpoint)
        assertEquals("v1", lanzar.vacanteId)
        // While the launch is pending the day count no longer changes.
        assertFalse(coordinator.checkpointDias("12"))
        // A response showing 7 days does not match the requested 10 and is refused.
        assertThrows(IllegalArgumentException::class.java) {
            coordinator.recibida(lanzar, proceso(lanzar.requestId, dias = 7))
        }
        // The matching response returns to the list, expands the new process under the request id,
        // empties the vacancies and clears the recovery record.
        coordinator.recibida(lanzar, proceso(lanzar.requestId, dias = 10))
        assertEquals(PantallaProcesos.LISTA, coordinator.state.pantalla)
        assertEquals("El proceso se ha lanzado. Ya puedes compartir el enlace de aplicación.", coordinator.state.aviso)
        assertEquals(lanzar.requestId, coordinator.state.expandido)
        assertEquals(emptyList<VacanteResumen>(), coordinator.state.vacantes)
        assertNull(coordinator.recuperacion())
    }

    @Test
    fun closedOrExpiredProcessesCannotBePausedOrResumed() {
        val coordinator = conProcesos(
            proceso("cerrado", EstadoProceso.CERRADO),
            proceso("vencido", EstadoProceso.VENCIDO, aceptando = false),
            proceso("abierto"),
        )
        // A closed process cannot be paused, and an expired one cannot be resumed.
        coordinator.solicitarPausa("cerrado")
        assertNull(coordinator.comenzarPausa())
        assertNull(coordinator.comenzarCaptacion("vencido", aceptando = true))
        // Resuming a process that already accepts applications sends nothing.
        assertNull(coordinator.comenzarCaptacion("abierto", aceptando = true))
        coordinator.solicitarPausa("abierto")
        // The pause request carries the process's version 3 and false for accepting applications,
        // and it closes the confirmation.
        val pausa = coordinator.comenzarPausa() as SolicitudProceso.Captacion
        assertEquals(3, pausa.expectedVersion)
        assertFalse(pausa.aceptandoAplicaciones)
        assertNull(coordinator.state.confirmarPausa)
        coordinator.recibida(pausa, proceso("abierto", aceptando = false, version = 4))
        assertEquals("El proceso está pausado. Los candidatos recibidos se conservan.", coordinator.state.aviso)
        // Resuming uses version 4, taken from the pause response.
        val reanudar = coordinator.comenzarCaptacion("abierto", aceptando = true) as SolicitudProceso.Captacion
        assertEquals(4, reanudar.expectedVersion)
        coordinator.recibida(reanudar, proceso("abierto", version = 5))
        assertEquals("El proceso vuelve a recibir aplicaciones.", coordinator.state.aviso)
    }

    @Test
    fun aProcessIsExtendedOnlyOnce() {
        // A paused process that can still be extended.
        val coordinator = conProcesos(proceso("p", aceptando = false, puedeAmpliar = true))
        coordinator.solicitarAmpliacion("p")
        val ampliar = coordinator.comenzarAmpliacion() as SolicitudProceso.Ampliar
        // The confirmation must show the extension done, one version later.
        assertThrows(IllegalArgumentException::class.java) {
            coordinator.recibida(ampliar, proceso("p", version = 4, puedeAmpliar = true))
        }
        // The response with ampliado set and one version later is accepted.
        coordinator.recibida(ampliar, proceso("p", version = 4, ampliado = true))
        assertEquals("El proceso se amplió por 7 días y vuelve a recibir aplicaciones.", coordinator.state.aviso)
        // Once extended, a new request opens no confirmation and builds no request.
        coordinator.solicitarAmpliacion("p")
        assertNull(coordinator.state.confirmarAmpliacion)
        assertNull(coordinator.comenzarAmpliacion())
    }

    @Test
    fun aPendingOperationBlocksLeavingUntilAFinalRejection() {
        val coordinator = conProcesos(proceso("abierto"))
        coordinator.solicitarPausa("abierto")
        coordinator.comenzarPausa()
        // A 503 keeps the pause pending with a retry message, so volver refuses to leave.
        coordinator.fallida(CapturaHttpException(503, ""))
        assertEquals(
            "No pudimos comprobar la confirmación. Reintenta para recuperar el resultado sin duplicar la operación.",
            coordinator.state.error,
        )
        assertFalse(coordinator.volver())
        // A 409 is final: the pending request is dropped, a refresh message is shown and leaving
        // is allowed again.
        coordinator.fallida(CapturaHttpException(409, ""))
        assertNull(coordinator.state.solicitudPendiente)
        assertEquals("La vacante o el proceso cambió. Actualiza la lista antes de continuar.", coordinator.state.error)
        assertTrue(coordinator.volver())
    }
}
