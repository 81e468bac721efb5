/*
 * Tests for the candidate ranking helpers. agruparEtapas splits a process's candidates into stage
 * lists keyed by stage name, using an optional interview follow-up. criteriosFiltrables,
 * referenciasFiltrables and disponibilidadFiltrable decide which filters to offer, and
 * filtrarCandidatos applies them. The two private builders, candidato and seguido, fill every
 * field a test does not care about with fixed values, so each test sets only what its assertions
 * depend on. The expected list orders in the assertions pin down the sorting each stage must keep.
 */
package ai.nordaza.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the ranking groups candidates into stages (agruparEtapas) and which criteria filters it offers and applies. */
class D1RankingCriteriosTest {
    /**
     * Builds a candidate that is unselected and has no criteria by default. The selection always
     * carries 1 as its second value. When an availability state is given, it is wrapped with its
     * three other fields left null.
     */
    private fun candidato(
        id: String,
        seleccionado: Boolean = false,
        criterios: Map<CriterioCandidato, CumplimientoCandidato> = emptyMap(),
        referencias: AutorizacionReferencias? = null,
        disponibilidad: EstadoDisponibilidadInicio? = null,
    ) = CandidatoProceso(
        id, "Candidato $id", "$id@correo.example", "2030-01-01T00:00:00Z", emptyList(),
        criterios = criterios, seleccionEntrevista = SeleccionEntrevista(seleccionado, 1),
        autorizacionReferencias = referencias,
        disponibilidadInicio = disponibilidad?.let { DisponibilidadInicio(it, null, null, null) },
    )

    /**
     * Builds one follow-up entry. When a start is given, it fills all three time fields of a
     * reservation whose ids are "r" and "s" followed by the candidate id. A percentage becomes a
     * result with 3 and 3 as its other two values.
     */
    private fun seguido(id: String, etapa: EtapaEntrevista, estado: SituacionEntrevista, inicio: String? = null, porcentaje: Double? = null) =
        SeguimientoCandidato(
            id, 1, estado, etapa, inicio?.let { ReservaEntrevista("r$id", "s$id", it, it, it) }, 0, null, false,
            porcentaje?.let { ResultadoEntrevista(it, 3, 3) }, null, emptyList(),
        )

    @Test
    fun candidatesFallIntoStagesByFollowUpAndSelection() {
        // Candidate "a" is unselected with no follow-up and "b" is selected with no follow-up. "c"
        // is unselected but still has a follow-up entry, while "d" to "g" are selected and sit in
        // later follow-up stages.
        val candidatos = listOf(
            candidato("a"), candidato("b", seleccionado = true), candidato("c"),
            candidato("d", seleccionado = true), candidato("e", seleccionado = true),
            candidato("f", seleccionado = true), candidato("g", seleccionado = true),
        )
        val seguimiento = SeguimientoEntrevistas(
            "p", "2030-01-01T00:00:00Z",
            listOf(
                // Preselected by the follow-up but no longer selected: back to the ranking.
                seguido("c", EtapaEntrevista.PRESELECCIONADOS, SituacionEntrevista.CITA_PENDIENTE),
                seguido("d", EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.NO_LOGRADO, "2030-01-02T10:00:00Z"),
                seguido("e", EtapaEntrevista.CITAS_CONFIRMADAS, SituacionEntrevista.CITA_CONFIRMADA, "2030-01-03T10:00:00Z"),
                seguido("f", EtapaEntrevista.RESULTADOS, SituacionEntrevista.FINALIZADA, porcentaje = 50.0),
                seguido("g", EtapaEntrevista.RESULTADOS, SituacionEntrevista.FINALIZADA, porcentaje = 75.0),
            ),
        )
        // The result is read as a map from stage name to candidates, so each assertion below looks
        // up one stage by its key.
        val etapas = agruparEtapas(candidatos, seguimiento)
        // The ranking keeps the input order: "a" comes first, then "c", which is returned there
        // despite its PRESELECCIONADOS follow-up.
        assertEquals(listOf("a", "c"), etapas["RANKING"]?.map { it.aplicacionId })
        // "b" has no follow-up at all, so being selected is enough to place it in
        // PRESELECCIONADOS.
        assertEquals(listOf("b"), etapas["PRESELECCIONADOS"]?.map { it.aplicacionId })
        // Confirmed appointments first, then by start.
        assertEquals(listOf("e", "d"), etapas["CITAS_CONFIRMADAS"]?.map { it.aplicacionId })
        // Results by score, highest first.
        assertEquals(listOf("g", "f"), etapas["RESULTADOS"]?.map { it.aplicacionId })
        // Without any follow-up, the two candidates produce only the RANKING and PRESELECCIONADOS
        // keys. The interview stages do not appear as keys.
        assertEquals(setOf("RANKING", "PRESELECCIONADOS"), agruparEtapas(candidatos.take(2), null).keys)
    }

    @Test
    fun criteriaFiltersHideOnlyCandidatesThatFail() {
        // Builds a criteria map holding only VIAJE in the given state; the boolean and the empty
        // text are the same for every candidate.
        val viaje = { estado: EstadoCumplimiento -> mapOf(CriterioCandidato.VIAJE to CumplimientoCandidato(estado, true, "")) }
        val candidatos = listOf(
            candidato("cumple", criterios = viaje(EstadoCumplimiento.CUMPLE)),
            candidato("falla", criterios = viaje(EstadoCumplimiento.NO_CUMPLE)),
            candidato("sin", criterios = viaje(EstadoCumplimiento.SIN_RESPUESTA)),
            candidato("nada"),
        )
        // VIAJE is offered as a filter because candidates answered it. The last assertion of this
        // test shows that a criterion whose only state is NO_APLICA is not offered.
        assertEquals(listOf(CriterioCandidato.VIAJE), criteriosFiltrables(candidatos))
        // Only the NO_CUMPLE candidate is hidden. An unanswered criterion and a missing one both
        // pass, and the input order is kept.
        assertEquals(
            listOf("cumple", "sin", "nada"),
            filtrarCandidatos(candidatos, setOf(CriterioCandidato.VIAJE)).map { it.aplicacionId },
        )
        assertEquals(emptyList<CriterioCandidato>(), criteriosFiltrables(listOf(candidato("x", criterios = viaje(EstadoCumplimiento.NO_APLICA)))))
    }

    @Test
    fun referenceAndAvailabilityFiltersHaveThreeLevels() {
        fun refs(estado: EstadoAutorizacionReferencias, total: Int) = AutorizacionReferencias(estado, total, total, 0, 0)
        val candidatos = listOf(
            candidato("todas", referencias = refs(EstadoAutorizacionReferencias.TODAS, 2), disponibilidad = EstadoDisponibilidadInicio.INMEDIATA),
            candidato("parcial", referencias = refs(EstadoAutorizacionReferencias.PARCIAL, 2), disponibilidad = EstadoDisponibilidadInicio.HASTA_UNA_SEMANA),
            candidato("vacia", referencias = refs(EstadoAutorizacionReferencias.TODAS, 0), disponibilidad = EstadoDisponibilidadInicio.MAS_DE_UNA_SEMANA),
            candidato("ninguna"),
        )
        fun ids(referencias: FiltroCandidatoAdicional, disponibilidad: FiltroCandidatoAdicional) =
            filtrarCandidatos(candidatos, emptySet(), referencias, disponibilidad).map { it.aplicacionId }
        assertEquals(listOf("todas", "parcial"), ids(FiltroCandidatoAdicional.VERDE_NARANJA, FiltroCandidatoAdicional.SIN_FILTRO))
        assertEquals(listOf("todas"), ids(FiltroCandidatoAdicional.SOLO_VERDE, FiltroCandidatoAdicional.SIN_FILTRO))
        assertEquals(listOf("todas", "parcial"), ids(FiltroCandidatoAdicional.SIN_FILTRO, FiltroCandidatoAdicional.VERDE_NARANJA))
        assertEquals(listOf("todas"), ids(FiltroCandidatoAdicional.SIN_FILTRO, FiltroCandidatoAdicional.SOLO_VERDE))
        assertTrue(referenciasFiltrables(candidatos))
        assertFalse(referenciasFiltrables(listOf(candidatos[2], candidatos[3])))
        assertFalse(disponibilidadFiltrable(listOf(candidato("x", disponibilidad = EstadoDisponibilidadInicio.SIN_RESPUESTA))))
        assertEquals(FiltroCandidatoAdicional.SIN_FILTRO, FiltroCandidatoAdicional.SOLO_VERDE.siguiente())
    }
}
