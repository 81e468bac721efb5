/*
 * Tests two parts of interview follow-up. agruparEtapas files process candidates under stage keys
 * using their follow-up records. SeguimientoEntrevistasController loads the agenda and the
 * follow-up and sends stage changes. candidato and seguimiento build minimal records that set only
 * what a case needs: selection, stage, situation, booking start and result percentage. The
 * controller runs with an inline Executor against a repository whose change call answers 409 every
 * time.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Interview follow-up: candidates grouped by stage, and the follow-up controller's load and send. */
class D2SeguimientoTest {
    private val proceso = "11111111-1111-1111-1111-111111111111"

    /**
     * Candidate whose first two fields both hold id, selected for interview by default at
     * selection version 1.
     */
    private fun candidato(id: String, seleccionado: Boolean = true) =
        CandidatoProceso(id, id, "", "2030-01-01T00:00:00Z", emptyList(), seleccionEntrevista = SeleccionEntrevista(seleccionado, 1))

    /**
     * Follow-up record for id. A booking is built only when inicio is given, with that one instant
     * in all three of its time fields. A result is built only when porcentaje is given.
     */
    private fun seguimiento(
        id: String,
        etapa: EtapaEntrevista,
        estado: SituacionEntrevista = SituacionEntrevista.CITA_PENDIENTE,
        inicio: String? = null,
        porcentaje: Double? = null,
    ) = SeguimientoCandidato(
        id, 1, estado, etapa, inicio?.let { ReservaEntrevista("r$id", "s$id", it, it, it) }, 0, null, false,
        porcentaje?.let { ResultadoEntrevista(it, 1, 2) }, null, emptyList(),
    )

    @Test
    fun candidatesAreGroupedByStageAndOrderedWithinIt() {
        val follow = SeguimientoEntrevistas(
            proceso, "2030-03-01T00:00:00Z",
            listOf(
                seguimiento("retirado", EtapaEntrevista.PRESELECCIONADOS),
                seguimiento("tarde", EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.CITA_CONFIRMADA, "2030-03-06T15:00:00Z"),
                seguimiento("pronto", EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.CITA_CONFIRMADA, "2030-03-05T15:00:00Z"),
                seguimiento("ausente", EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.NO_SE_PRESENTO, "2030-03-04T15:00:00Z"),
                seguimiento("bajo", EtapaEntrevista.RESULTADOS, porcentaje = 50.0),
                seguimiento("alto", EtapaEntrevista.RESULTADOS, porcentaje = 75.0),
            ),
        )
        // Maps each stage key to application ids in the order returned, so the assertions compare
        // plain lists. The unselected candidates, one with a record and one without, both land in
        // RANKING in input order.
        val grupos = agruparEtapas(
            listOf(candidato("retirado", seleccionado = false), candidato("nuevo"), candidato("tarde"), candidato("pronto"),
                candidato("ausente"), candidato("bajo"), candidato("alto"), candidato("libre", seleccionado = false)),
            follow,
        ).mapValues { (_, lista) -> lista.map { it.aplicacionId } }
        // A preselected stage no longer counts once the candidate was unselected.
        assertEquals(listOf("retirado", "libre"), grupos["RANKING"])
        // A selected candidate without a follow-up record lands in PRESELECCIONADOS.
        assertEquals(listOf("nuevo"), grupos["PRESELECCIONADOS"])
        // Among confirmed appointments the earlier start comes first, and the no-show comes last
        // even though its start is the earliest of the three.
        assertEquals(listOf("pronto", "tarde", "ausente"), grupos["CITAS_CONFIRMADAS"])
        // Results run from the highest percentage down, 75 before 50.
        assertEquals(listOf("alto", "bajo"), grupos["RESULTADOS"])
    }

    @Test
    fun anOpenedFollowUpIsReadyAndARejectedChangeIsDropped() {
        val aplicacion = "22222222-2222-2222-2222-222222222222"
        val agenda = AgendaEntrevistas(proceso, "Cajero", "Tienda Sol", null, 1, null, emptyList(), zonaHoraria = "America/Tegucigalpa")
        val repository = object : ProcesosRepositoryD2() {
            override fun agenda(procesoId: String) = agenda
            override fun seguimientoEntrevistas(procesoId: String) = SeguimientoEntrevistas(
                proceso, "2030-03-01T00:00:00Z",
                listOf(seguimiento(aplicacion, EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.CITA_CONFIRMADA, "2030-03-05T15:00:00Z")),
            )
            // Every stage change is refused with the follow-up conflict code.
            override fun cambiarSeguimiento(solicitud: SolicitudSeguimiento): SeguimientoCandidato =
                throw CapturaHttpException(409, """{"code":"interview_followup_conflict"}""")
        }
        val journal = object : SeguimientoJournal {
            var guardada: SolicitudSeguimiento? = null
            override fun guardar(value: SolicitudSeguimiento) { guardada = value }
            override fun leer(proceso: String) = guardada
            override fun limpiar(proceso: String) { guardada = null }
        }
        val controller = SeguimientoEntrevistasController(repository, journal, Executor { it.run() }, { true }, {}, {})
        // abrir loads the agenda and the follow-up inline, so loading is over when it returns.
        controller.abrir(proceso)
        assertFalse(controller.state!!.cargando)
        // Marking a no-show meets the 409. The error asks for a refresh, and the change is kept
        // neither as pending nor in the journal.
        controller.noPresentado(aplicacion)
        val estado = controller.state!!
        assertEquals("La cita cambió o la solicitud no es válida. Actualiza las etapas antes de intentarlo de nuevo.", estado.error)
        assertNull(estado.pendiente)
        assertNull(journal.guardada)
        assertFalse(estado.cargando)
    }
}
