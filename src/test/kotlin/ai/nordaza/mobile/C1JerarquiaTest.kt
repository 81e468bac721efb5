/*
 * Tests JerarquiaGrafo's descendant and skip rules, and JerarquiaPuestosController's save flow
 * against in-memory fakes for the journal and the repository. Controller results arrive
 * asynchronously, so esperar idles the Robolectric main looper in a polling loop until a condition
 * holds. The save tests show when an unconfirmed request is kept in state and journal for a retry
 * and when it is dropped.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Placing a position in the hierarchy: which choices are blocked and how a save is confirmed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C1JerarquiaTest {
    /**
     * Only the superior id and the root flag vary; the remaining arguments are the same for every
     * node.
     */
    private fun nodo(id: String, superior: String? = null, raiz: Boolean = false) =
        JerarquiaPuesto(id, "Puesto $id", true, null, superior, raiz, true, true)

    /**
     * Version 5: A is the root, B and D sit under A, and C sits under B.
     */
    private val grafo = JerarquiaGrafo("o1", 5, listOf(nodo("A", raiz = true), nodo("B", "A"), nodo("C", "B"), nodo("D", "A")))

    /**
     * Journal fake that holds at most one request in memory.
     */
    private class Journal : JerarquiaJournal {
        var guardada: SolicitudJerarquia? = null
        override fun guardar(value: SolicitudJerarquia) { guardada = value }
        override fun leer() = guardada
        override fun limpiar() { guardada = null }
    }

    private class Repositorio(var grafo: JerarquiaGrafo) : JerarquiaPuestosRepository {
        /**
         * The default reply confirms a save by returning version expectedVersion + 1; tests
         * replace it to simulate refusals.
         */
        var respuesta: (SolicitudJerarquia) -> JerarquiaGrafo = { grafo.copy(version = it.expectedVersion + 1) }
        override fun cargar() = grafo
        override fun guardar(request: SolicitudJerarquia) = respuesta(request)
    }

    /**
     * Polls up to 200 times, about two seconds of sleeps plus looper idling, then fails with
     * timeout; by default it waits until loading has finished.
     */
    private fun esperar(controller: JerarquiaPuestosController, hecho: () -> Boolean = { !controller.state.cargando }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hecho()) return
            Thread.sleep(10)
        }
        error("timeout")
    }

    @Test
    fun aPositionsOwnChainCannotBeItsSuperiorEvenWithCyclicData() {
        // The superior choice blocks the position and everything below it.
        assertEquals(setOf("B", "C", "D"), grafo.descendientes("A"))
        // B has only C below it, so A and D stay selectable as its superior.
        assertEquals(setOf("C"), grafo.descendientes("B"))
        // X and Y point at each other; descendientes still returns, and Y counts as below X.
        val ciclico = JerarquiaGrafo("o1", 1, listOf(nodo("X", "Y"), nodo("Y", "X")))
        assertTrue("Y" in ciclico.descendientes("X"))
        // Skipping keeps what the graph already says.
        assertEquals(EleccionJerarquia(AccionJerarquia.SUPERIOR, "A", false), grafo.omitir("B", AccionJerarquia.SUPERIOR))
        // Skipping the subordinates of A keeps its current direct children, B and D, in the
        // graph's list order.
        assertEquals(listOf("B", "D"), grafo.omitir("A", AccionJerarquia.SUBORDINADOS).subordinadosIds)
    }

    @Test
    fun aCycleRefusedByTheServerIsShownAndTheRequestDropped() {
        val repositorio = Repositorio(grafo)
        val journal = Journal()
        val controller = JerarquiaPuestosController(repositorio, journal, "o1") {}
        controller.cargar()
        esperar(controller)
        // A 422 with cause hierarchy_cycle shows the cycle message and clears both the pending
        // request and the journal.
        repositorio.respuesta = { throw CapturaHttpException(422, """{"cause":"hierarchy_cycle"}""") }
        controller.guardar("A", EleccionJerarquia(AccionJerarquia.SUPERIOR, superiorId = "C"))
        esperar(controller)
        assertEquals("Esa relación formaría un ciclo. Elige otro puesto.", controller.state.error)
        assertNull(controller.state.pendiente)
        assertNull(journal.guardada)
    }

    @Test
    fun aSaveCountsOnlyWhenTheServerBumpsTheVersionByOne() {
        val repositorio = Repositorio(grafo)
        val journal = Journal()
        val controller = JerarquiaPuestosController(repositorio, journal, "o1") {}
        controller.cargar()
        esperar(controller)
        // The server answers with version 5, not 6, so the save is not counted as confirmed.
        repositorio.respuesta = { grafo }
        var completado = false
        controller.guardar("C", EleccionJerarquia(AccionJerarquia.SUPERIOR, superiorId = "D")) { completado = true }
        esperar(controller)
        assertEquals("No se pudo confirmar la jerarquía. Tus descripciones siguen disponibles.", controller.state.error)
        // The unconfirmed request stays pending and equals the journaled one.
        val pendiente = assertNotNullAndGet(controller.state.pendiente)
        assertEquals(pendiente, journal.guardada)

        // The retry resends the same request, and the completion runs once it is confirmed.
        repositorio.respuesta = { grafo.copy(version = it.expectedVersion + 1).also { _ -> assertEquals(pendiente, it) } }
        controller.reintentar()
        esperar(controller) { completado }
        assertNull(controller.state.pendiente)
        assertNull(journal.guardada)
        // 6 is expectedVersion 5 plus 1, taken from the confirmed reply.
        assertEquals(6L, controller.state.grafo?.version)
        controller.close()
    }

    private fun <T> assertNotNullAndGet(value: T?): T { assertNotNull(value); return value!! }
}
