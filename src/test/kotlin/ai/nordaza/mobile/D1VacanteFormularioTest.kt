/*
 * Tests for the vacancy form rules and the step-by-step questionnaire. FormularioVacante.errores
 * returns user-facing messages in a fixed order, given the offered nodes and, optionally, the
 * organization's countries. VacanteConversacion derives the list of steps from the preparation and
 * the current answers, chooses the step to show, moves forward and back along that list, and
 * validates one step at a time. The three nodes are an office without a location, an office
 * located in Bogotá, and a team. Switching between them flips the location-dependent branches in
 * both APIs.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.OrganizationalNodeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Vacancy form rules (FormularioVacante.errores) and the step-by-step questionnaire (VacanteConversacion). */
class D1VacanteFormularioTest {
    /**
     * A city-level location with city id c1. The tests copy it with a null ciudadId to make the
     * UBICACION step fail.
     */
    private val bogota = UbicacionVacante("CO", "Bogotá", "Cundinamarca", 4.7, -74.1, PrecisionUbicacion.CIUDAD, "c1")
    private val oficina = NodoVacante("n1", "Oficina", OrganizationalNodeType.SUCURSAL_UBICACION.name, null)
    private val oficinaUbicada = NodoVacante("n2", "Sede", OrganizationalNodeType.SUCURSAL_UBICACION.name, bogota)
    private val equipo = NodoVacante("n3", "Equipo web", OrganizationalNodeType.EQUIPO.name, null)
    /**
     * The order of nodes here matches the order of ids n1, n2, n3.
     */
    private val nodos = listOf(oficina, oficinaUbicada, equipo)

    /**
     * Builds a preparation for puesto "p", revision 2, offering all three nodes and the given
     * countries.
     */
    private fun preparacion(paises: List<String>) =
        PreparacionVacante("p", 2, 2, CapturaPuesto(puestoId = "p", revision = 2), nodos, paises)

    /**
     * The complete form uses n1, which has no location of its own, so it must carry both the
     * country and the Bogotá location. It passes when CO is among the countries.
     */
    private val completo = FormularioVacante(
        nodoIds = setOf("n1"), modalidad = ModalidadTrabajo.PRESENCIAL, plazas = "2",
        tipoContrato = TipoContratoVacante.PERMANENTE, fechaIncorporacion = "2030-01-15",
        paisUbicacion = "CO", ubicacion = bogota,
    )

    @Test
    fun anEmptyFormReportsEveryMissingAnswerInOrder() {
        // Only plazas is set, and "1" is within range. That leaves four messages, in this order:
        // modality, destination, contract type and start date.
        assertEquals(
            listOf(
                "Selecciona la modalidad de trabajo.",
                "Selecciona un destino o crea uno nuevo.",
                "Selecciona el tipo de contratación.",
                "Selecciona la fecha requerida de inicio de labores.",
            ),
            FormularioVacante(plazas = "1").errores(nodos),
        )
        assertEquals(emptyList<String>(), completo.errores(nodos, listOf("CO")))
    }

    @Test
    fun destinationMustFitTheModalityAndItsLocationTheCountries() {
        // n1 is a SUCURSAL_UBICACION node, and under REMOTO the only complaint is that its type
        // does not fit the modality.
        assertEquals(
            listOf("Selecciona un tipo de destino compatible con la modalidad de trabajo."),
            completo.copy(modalidad = ModalidadTrabajo.REMOTO).errores(nodos, listOf("CO")),
        )
        // The location is in CO, but the organization only lists MX.
        assertEquals(
            listOf("La ubicación debe estar en uno de los países de tu organización."),
            completo.errores(nodos, listOf("MX")),
        )
        // A node with its own location wins over the form's, so no form location is needed.
        assertEquals(emptyList<String>(), completo.copy(nodoIds = setOf("n2"), ubicacion = null).errores(nodos, listOf("CO")))
        // With n1 and no form location there is nothing to place the vacancy, so country and city
        // are requested.
        assertEquals(
            listOf("Selecciona el país y la ciudad; después elige si deseas señalar una ubicación específica."),
            completo.copy(ubicacion = null).errores(nodos, listOf("CO")),
        )
        // A new destination may not come with selected nodes.
        assertTrue(
            "Selecciona un destino o crea uno nuevo." in completo.copy(agregarUbicacion = true, nuevaUbicacion = "Norte").errores(nodos),
        )
    }

    @Test
    fun quantitiesDurationAndDateAreChecked() {
        // 1000 places exceeds 999, and a temporal contract needs a duration. 2030-02-30 is
        // reported with the same message as a missing date.
        val temporal = completo.copy(tipoContrato = TipoContratoVacante.TEMPORAL, plazas = "1000", duracion = "", fechaIncorporacion = "2030-02-30")
        assertEquals(
            listOf(
                "Indica una cantidad de plazas entre 1 y 999.",
                "Indica cuánto durará la contratación temporal.",
                "Selecciona la fecha requerida de inicio de labores.",
            ),
            temporal.errores(nodos, listOf("CO")),
        )
        // The date must have a two-digit month. The leap day of 2028 counts as valid.
        assertFalse(FormularioVacante.fechaValida("2030-1-15"))
        assertTrue(FormularioVacante.fechaValida("2028-02-29"))
    }

    @Test
    fun stepsFollowModalityDestinationCountriesAndContract() {
        // In-person work, a node without a location and two countries turn on every location step,
        // from PAIS to UBICACION.
        val presencial = FormularioVacante(modalidad = ModalidadTrabajo.PRESENCIAL, nodoIds = setOf("n1"))
        assertEquals(
            listOf(
                PasoVacante.MODALIDAD, PasoVacante.DESTINO, PasoVacante.PAIS, PasoVacante.CIUDAD, PasoVacante.UBICACION,
                PasoVacante.PLAZAS, PasoVacante.CONTRATO, PasoVacante.FECHA, PasoVacante.CONDICIONES, PasoVacante.REVISION,
            ),
            VacanteConversacion.pasos(preparacion(listOf("CO", "MX")), presencial),
        )
        // One country skips the country question; a located node skips country and city.
        assertFalse(PasoVacante.PAIS in VacanteConversacion.pasos(preparacion(listOf("CO")), presencial))
        assertFalse(PasoVacante.CIUDAD in VacanteConversacion.pasos(preparacion(listOf("CO")), presencial.copy(nodoIds = setOf("n2"))))
        // Remote work with a new destination replaces the location steps with TIPO_DESTINO and
        // NOMBRE_DESTINO. The temporal contract adds DURACION between CONTRATO and FECHA.
        val remotoNuevo = FormularioVacante(
            modalidad = ModalidadTrabajo.REMOTO, agregarUbicacion = true, tipoContrato = TipoContratoVacante.TEMPORAL,
        )
        assertEquals(
            listOf(
                PasoVacante.MODALIDAD, PasoVacante.DESTINO, PasoVacante.TIPO_DESTINO, PasoVacante.NOMBRE_DESTINO,
                PasoVacante.PLAZAS, PasoVacante.CONTRATO, PasoVacante.DURACION, PasoVacante.FECHA,
                PasoVacante.CONDICIONES, PasoVacante.REVISION,
            ),
            VacanteConversacion.pasos(preparacion(listOf("CO")), remotoNuevo),
        )
    }

    @Test
    fun theCurrentStepResumesOnlyWhileItStillApplies() {
        val prep = preparacion(listOf("CO", "MX"))
        val form = FormularioVacante(modalidad = ModalidadTrabajo.PRESENCIAL, nodoIds = setOf("n1"))
        // With no saved step, modality and destination are answered but the country is not, so
        // PAIS is shown.
        assertEquals(PasoVacante.PAIS, VacanteConversacion.paso(prep, form))
        // A saved step that still applies is resumed even though PAIS is unanswered.
        assertEquals(PasoVacante.PLAZAS, VacanteConversacion.paso(prep, form.copy(pasoConversacion = "PLAZAS")))
        // DURACION is not a step of a permanent contract, so the first step with errors is used.
        assertEquals(PasoVacante.PAIS, VacanteConversacion.paso(prep, form.copy(pasoConversacion = "DURACION")))
        // siguiente and anterior move along the same list that pasos produces.
        assertEquals(PasoVacante.CIUDAD, VacanteConversacion.siguiente(PasoVacante.PAIS, prep, form))
        assertEquals(PasoVacante.DESTINO, VacanteConversacion.anterior(PasoVacante.PAIS, prep, form))
        // There is no step before MODALIDAD, so anterior returns null.
        assertEquals(null, VacanteConversacion.anterior(PasoVacante.MODALIDAD, prep, form))
    }

    @Test
    fun eachStepChecksOnlyItsOwnAnswer() {
        val prep = preparacion(listOf("CO"))
        // Remote work with n1, an office without a location.
        val remoto = FormularioVacante(modalidad = ModalidadTrabajo.REMOTO, nodoIds = setOf("n1"))
        // The selected office does not fit remote work, so the destination step fails.
        assertEquals(
            listOf("Selecciona un destino o crea uno nuevo."),
            VacanteConversacion.errores(PasoVacante.DESTINO, prep, remoto),
        )
        // The team node n3 fits remote work, so the destination step passes.
        assertEquals(emptyList<String>(), VacanteConversacion.errores(PasoVacante.DESTINO, prep, remoto.copy(nodoIds = setOf("n3"))))
        // A new SUCURSAL_UBICACION destination is refused under remote work; the message offers
        // only an area, a team or a unit.
        assertEquals(
            listOf("Selecciona si es un área, un equipo o una unidad."),
            VacanteConversacion.errores(PasoVacante.TIPO_DESTINO, prep, remoto.copy(tipoNuevoNodo = OrganizationalNodeType.SUCURSAL_UBICACION)),
        )
        // A location without a city id fails the UBICACION step, which asks for an exact point or
        // the city alone.
        assertEquals(
            listOf("Elige señalar una ubicación específica o continuar solo con la ciudad."),
            VacanteConversacion.errores(
                PasoVacante.UBICACION, prep,
                FormularioVacante(modalidad = ModalidadTrabajo.PRESENCIAL, nodoIds = setOf("n1"), ubicacion = bogota.copy(ciudadId = null)),
            ),
        )
        // An empty form starts at MODALIDAD, the first step of every list.
        assertEquals(PasoVacante.MODALIDAD, VacanteConversacion.paso(prep, FormularioVacante()))
    }
}
