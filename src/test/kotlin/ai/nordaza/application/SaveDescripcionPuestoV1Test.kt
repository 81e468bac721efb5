/*
 * Exercises DescripcionPuestoBackendFacade over the in-memory LocalDiagnosticRepository, seeded
 * with one puesto in org-1. Saving checks that the puesto exists and belongs to the calling
 * organization, validates the draft, and then stores a normalised revision numbered per puesto.
 * Rejected saves leave nothing stored, and latest and revision read back what save returned.
 */
package ai.nordaza.application

import ai.nordaza.data.LocalDiagnosticRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SaveDescripcionPuestoV1Test {
    private val repository = LocalDiagnosticRepository().apply {
        savePuestoMaestro(PuestoMaestro(PuestoId("puesto-1"), OrganizationId("org-1"), "Repartidor"))
    }
    private val facade = DescripcionPuestoBackendFacade(repository)

    /**
     * The context is padded so the test can see it trimmed, and ids follow the order number, as in
     * f-1.
     */
    private fun funcion(orden: Int, descripcion: String = "Función $orden") =
        BackendFuncionDraft(descripcion, orden, listOf(" moto "), 2, "f-$orden")

    /**
     * Functions arrive out of order with padded text, and the accepted formations are blank, to
     * show sorting, trimming and blank-to-null in the stored view.
     */
    private fun draft(
        funciones: List<BackendFuncionDraft> = listOf(funcion(2, " Cobrar "), funcion(1, "Repartir")),
        salario: BackendSalarioDraft? = BackendSalarioDraft(BigDecimal("100"), BigDecimal("200"), "DOP", "MENSUAL"),
        rangoEdad: BackendRangoEdadDraft? = null,
    ) = BackendDescripcionDraft(
        accountability = 3,
        objetivo = BackendObjetivoDraft(" Entregar pedidos ", 2),
        funciones = funciones,
        nivelAcademico = "SECUNDARIA_COMPLETA",
        formacionesAceptables = "  ",
        competencias = listOf("COMUNICACION"),
        jornada = listOf(BackendJornadaDraft(setOf("LUNES"), 480, 1020)),
        salario = salario,
        condiciones = BackendCondicionesDraft(emptySet(), null, null, null, null, null, null, null, rangoEdad),
    )

    @Test
    fun unknownPuestoIsRejected() {
        assertEquals(BackendDescripcionResult(null, "puesto_master_not_found"), facade.save("org-1", "otro", draft()))
    }

    @Test
    fun puestoOfAnotherOrganizationIsRejectedAndNothingIsStored() {
        assertEquals(BackendDescripcionResult(null, "cross_organization"), facade.save("org-2", "puesto-1", draft()))
        // The refused cross-organization save stored nothing under org-1 either.
        assertEquals(BackendDescripcionResult(null, "description_not_found"), facade.latest("org-1", "puesto-1"))
    }

    @Test
    fun invalidDraftsAreRejectedWithTheirReason() {
        assertEquals("function_limit_exceeded", facade.save("org-1", "puesto-1", draft(funciones = (1..6).map { funcion(it) })).cause)
        assertEquals(
            "salary_max_below_min",
            facade.save("org-1", "puesto-1", draft(salario = BackendSalarioDraft(BigDecimal("300"), BigDecimal("200"), "DOP", "MENSUAL"))).cause,
        )
        assertEquals("age_range_invalid", facade.save("org-1", "puesto-1", draft(rangoEdad = BackendRangoEdadDraft(40, 30))).cause)
        // None of the three rejected drafts reached the repository.
        assertNull(repository.latestDescripcionPuestoV1(PuestoId("puesto-1")))
    }

    @Test
    fun savedDescriptionIsNormalisedAndRevisionsCountFromOne() {
        val first = facade.save("org-1", "puesto-1", draft())
        // A 25 to 25 age range is accepted: equal bounds pass where 40 to 30 failed.
        val second = facade.save("org-1", "puesto-1", draft(rangoEdad = BackendRangoEdadDraft(25, 25)))

        val view = requireNotNull(first.value)
        assertNull(first.cause)
        assertEquals(1, view.revision)
        assertEquals(BackendObjetivoView("Entregar pedidos", 2), view.objetivo)
        // Sorted by orden and trimmed, with the ids given in the draft kept.
        assertEquals(
            listOf(BackendFuncionView("Repartir", 1, listOf("moto"), 2, "f-1"), BackendFuncionView("Cobrar", 2, listOf("moto"), 2, "f-2")),
            view.funciones,
        )
        assertNull(view.formacionesAceptables)
        assertEquals(2, second.value?.revision)
        assertEquals(2, facade.latest("org-1", "puesto-1").value?.revision)
        // Revision 1 is still readable after revision 2 is saved.
        assertEquals(view, facade.revision("org-1", "puesto-1", 1).value)
    }
}
