/*
 * Drives the job-description form coordinator through its sections: identification, general
 * objective, main functions, sociodemographic conditions and the competency profile. Each test
 * calls the coordinator's step methods in the order a user would and checks the returned state:
 * the section reached, the rejection text, the missing-level flags and the draft values. The
 * helpers repeat the calls needed to reach a section, so later tests can start there. Rejections
 * arrive as codes in the state, and the tests turn them into user text through
 * DescripcionPuestoCopy.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Form coordinator steps and rejections, from identification to the competency profile. */
class C2DescripcionPuestoFormularioTest {
    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test starts from an
     * empty coordinator with no puesto open.
     */
    private val coordinator = DescripcionPuestoFormularioCoordinator()
    private val puesto = PuestoMaestro(PuestoId("p-1"), OrganizationId("org-1"), "Analista")

    /**
     * Converts the state's rejection code into the user-facing sentence; the !! makes the test
     * fail with a NullPointerException when a rejection was expected but the state has none.
     */
    private fun texto(state: DescripcionPuestoFormularioState) = DescripcionPuestoCopy.rechazo(state.rechazo!!)

    /**
     * The calls must run in this order to reach FUNCIONES_PRINCIPALES: open the puesto, move to
     * the objective, give it text and a level, then continue.
     */
    private fun hastaFunciones() {
        coordinator.abrirPara(puesto)
        coordinator.continuarAlObjetivo()
        coordinator.escribirObjetivo("Atender a los clientes")
        coordinator.nivelDelObjetivo(2)
        coordinator.continuarAFunciones()
    }

    /**
     * Leaves three functions, each with text and level 2, which meets the minimum of three from
     * limites(). Every agregarFuncion call comes after the previous function already has a level.
     */
    private fun hastaSociodemografia() {
        hastaFunciones()
        coordinator.nivelDeFuncion(1, 1)
        for (orden in 1..3) {
            if (orden > 1) coordinator.agregarFuncion()
            coordinator.escribirFuncion(orden, "Función $orden")
            coordinator.nivelDeFuncion(orden, 2)
        }
        coordinator.continuarASociodemografia()
    }

    /**
     * Runs one full edit of a salary box (start, type, confirm) and returns the state from the
     * confirmation, where any rejection or incomplete text shows up.
     */
    private fun salario(extremo: RangoFormularioExtremo, escrito: String): DescripcionPuestoFormularioState {
        coordinator.iniciarEdicionSalario(extremo)
        coordinator.escribirEdicionSalario(extremo, escrito)
        return coordinator.confirmarEdicionSalario()
    }

    @Test
    fun identificacionYObjetivoPidenPuestoTextoYNivel() {
        // No puesto is open yet, so leaving identification is refused.
        assertEquals("Esta Descripción no está asociada a ningún Puesto.", texto(coordinator.continuarAlObjetivo()))

        // Following a master-puesto state in DETAIL with a selected puesto opens the form for it,
        // copying its name and organization.
        val abierto = coordinator.seguirA(PuestoMaestroState("Org", listOf(puesto), puesto, PuestoMaestroScreen.DETAIL))
        assertEquals("Analista", abierto.nombrePuesto.valor)
        assertEquals(OrganizationId("org-1"), abierto.organizacion)
        assertEquals("Analista senior", coordinator.escribirNombrePuesto("Analista senior").nombrePuesto.valor)
        assertEquals(DescripcionPuestoSeccion.OBJETIVO_GENERAL, coordinator.continuarAlObjetivo().seccion)

        assertEquals("El objetivo general no puede quedar en blanco.", texto(coordinator.continuarAFunciones()))
        coordinator.escribirObjetivo("Atender a los clientes")
        // Text without a level does not produce a rejection; the state raises a flag instead and
        // stays on OBJETIVO_GENERAL.
        val sinNivel = coordinator.continuarAFunciones()
        assertTrue(sinNivel.nivelObjetivoFaltanteSenalado)
        assertEquals(DescripcionPuestoSeccion.OBJETIVO_GENERAL, sinNivel.seccion)
        // Level 5 is out of the scale and rejected, while level 2 below is accepted.
        assertEquals("El nivel debe estar dentro de la escala Ninguno a Experto.", texto(coordinator.nivelDelObjetivo(5)))

        assertFalse(coordinator.nivelDelObjetivo(2).nivelObjetivoFaltanteSenalado)
        val enFunciones = coordinator.continuarAFunciones()
        assertEquals(DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES, enFunciones.seccion)
        assertEquals(
            "Pendiente de desarrollo: el objetivo general queda en el borrador y todavía no se guarda.",
            enFunciones.aviso,
        )
        // The chosen level reaches the draft's objective, even though the notice says it is not
        // saved yet.
        assertEquals(2, enFunciones.borrador.objetivo?.nivelRequerido)

        // Closing keeps the session per puesto: reopening restores what was written.
        assertNull(coordinator.seguirA(null).puesto)
        assertEquals("Atender a los clientes", coordinator.abrirPara(puesto).objetivoFormulario.texto)
    }

    @Test
    fun responsabilidadAdmiteSoloLaEscalaDeUnoACinco() {
        coordinator.abrirPara(puesto)
        // Responsibility accepts 1 to 5: 6 is rejected, 3 is stored, and null clears the value.
        assertEquals("El nivel de responsabilidad debe estar entre 1 y 5.", texto(coordinator.seleccionarResponsabilidad(6)))
        assertEquals(3, coordinator.seleccionarResponsabilidad(3).borrador.accountability)
        assertNull(coordinator.seleccionarResponsabilidad(null).borrador.accountability)
    }

    @Test
    fun funcionesPidenNivelRespetanElLimiteYSeRenumeran() {
        hastaFunciones()
        assertEquals("Mínimo 3, máximo 5.", DescripcionPuestoCopy.limites())
        // Adding a function while function 1 has no level only raises the missing-level flag.
        assertTrue(coordinator.agregarFuncion().nivelFuncionFaltanteSenalado)
        assertEquals(
            "El nivel debe estar dentro de la escala Ninguno a Experto.",
            texto(coordinator.nivelDeFuncion(1, 9)),
        )
        coordinator.nivelDeFuncion(1, 1)
        // Fills orders 2 to 5, each with a level, reaching the maximum of five.
        for (orden in 2..5) {
            coordinator.agregarFuncion()
            coordinator.nivelDeFuncion(orden, 1)
        }
        // At five functions the last row no longer offers the add action, and a further add is
        // rejected.
        assertFalse(coordinator.state.presentacionFunciones().funciones.last().ofreceAgregar)
        assertEquals(
            "El borrador trae más funciones de las que admite la Descripción del Puesto.",
            texto(coordinator.agregarFuncion()),
        )

        // The tools text is split on semicolons, trimmed and stripped of blank parts: "Excel; ;SAP
        // ;" becomes [Excel, SAP] on function 3, which sits at index 2.
        coordinator.contextosDeFuncion(3, "Excel; ;SAP ;")
        assertEquals(listOf("Excel", "SAP"), coordinator.state.funcionesFormulario[2].contextos)
        // Removing order 2 renumbers the remaining four as 1 to 4. The former function 3 is now at
        // index 1, and herramientasDe still returns its text exactly as typed.
        val sinDos = coordinator.quitarFuncion(2)
        assertEquals(listOf(1, 2, 3, 4), sinDos.funcionesFormulario.map { it.orden })
        assertEquals("Excel; ;SAP ;", sinDos.herramientasDe(sinDos.funcionesFormulario[1]))
        // After the removal only orders 1 to 4 remain, so order 5 is reported as missing.
        assertEquals("Esa función ya no está en el borrador.", texto(coordinator.quitarFuncion(5)))
    }

    @Test
    fun continuarASociodemografiaPideTresDescripcionesConNivel() {
        hastaFunciones()
        coordinator.escribirFuncion(1, "Función 1")
        coordinator.nivelDeFuncion(1, 2)
        coordinator.agregarFuncion()
        coordinator.escribirFuncion(2, "Función 2")
        // With two functions, Continuar is hidden. It appears once three have text, even though
        // the third has no level yet.
        assertFalse(coordinator.state.muestraContinuar())
        coordinator.nivelDeFuncion(2, 2)
        coordinator.agregarFuncion()
        coordinator.escribirFuncion(3, "Función 3")
        assertTrue(coordinator.state.muestraContinuar())

        // Continuing while function 3 has no level flags it and stays on FUNCIONES_PRINCIPALES.
        val sinNivel = coordinator.continuarASociodemografia()
        assertTrue(sinNivel.nivelFuncionFaltanteSenalado)
        assertEquals(DescripcionPuestoSeccion.FUNCIONES_PRINCIPALES, sinNivel.seccion)
        coordinator.nivelDeFuncion(3, 4)
        assertEquals(DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS, coordinator.continuarASociodemografia().seccion)
    }

    @Test
    fun rangoDeEdadSeEditaEnSusCajas() {
        hastaSociodemografia()
        coordinator.iniciarEdicionEdad(RangoFormularioExtremo.MINIMO)
        coordinator.escribirEdicionEdad(RangoFormularioExtremo.MINIMO, "25")
        // Only the edited minimum changes; the maximum keeps its default of 70.
        val rango = coordinator.confirmarEdicionEdad().borrador.condiciones?.rangoEdad
        assertEquals(25 to 70, rango?.minima to rango?.maxima)

        // Outside 18..70 the slider is ignored without a rejection.
        val fuera = coordinator.cambiarRangoEdad(16, 60)
        assertNull(fuera.rechazo)
        assertEquals(25, fuera.borrador.condiciones?.rangoEdad?.minima)

        coordinator.iniciarEdicionEdad(RangoFormularioExtremo.MAXIMO)
        coordinator.escribirEdicionEdad(RangoFormularioExtremo.MAXIMO, "20")
        // A maximum of 20 below the minimum of 25 is rejected. The edit box closes and the maximum
        // stays at 70.
        val invertido = coordinator.confirmarEdicionEdad()
        assertEquals("No se pudo completar la operación (age_range_invalid).", texto(invertido))
        assertNull(invertido.sociodemografia.edicionEdad)
        assertEquals(70, invertido.borrador.condiciones?.rangoEdad?.maxima)
    }

    @Test
    fun salarioMonedaYPeriodicidadDecidenElPasoAlPerfil() {
        hastaSociodemografia()
        // A negative amount is rejected with the code salary_negative.
        assertEquals("salary_negative", salario(RangoFormularioExtremo.MINIMO, "-5").rechazo)
        // Text that does not parse as an amount is kept as incomplete text, with no rejection.
        val incompleto = salario(RangoFormularioExtremo.MINIMO, "12a")
        assertEquals("12a", incompleto.sociodemografia.salario.minimo.textoIncompleto)
        assertNull(incompleto.rechazo)
        // The confirmed amount is stored with two decimals: 1500 becomes 1500.00.
        assertEquals(BigDecimal("1500.00"), salario(RangoFormularioExtremo.MINIMO, "1500").sociodemografia.salario.minimo.valor)
        // A maximum of 900 below the minimum of 1500 is rejected and leaves the maximum empty.
        val menor = salario(RangoFormularioExtremo.MAXIMO, "900")
        assertEquals("salary_max_below_min", menor.rechazo)
        assertNull(menor.sociodemografia.salario.maximo.valor)
        salario(RangoFormularioExtremo.MAXIMO, "2500.5")

        // Both amounts are set, but with no currency or periodicity the form stays in the
        // sociodemographic section.
        assertEquals(DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS, coordinator.continuarAPerfilCompetencial().seccion)
        coordinator.alternarSelector(DescripcionPuestoSelectorUnico.MONEDA)
        // The query "dolar", without an accent, still finds USD.
        coordinator.filtrarMoneda("dolar")
        assertEquals(listOf(MonedaSociodemografica.USD), coordinator.state.monedasFiltradas())
        val elegida = coordinator.seleccionarMoneda(MonedaSociodemografica.USD)
        assertNull(elegida.selectorAbierto)
        assertEquals("", elegida.consultaMoneda)
        // A currency alone is not enough; the periodicity is still missing.
        assertEquals(DescripcionPuestoSeccion.CARACTERISTICAS_SOCIODEMOGRAFICAS, coordinator.continuarAPerfilCompetencial().seccion)
        coordinator.seleccionarPeriodicidad(PeriodicidadSociodemografica.MENSUAL)

        val perfil = coordinator.continuarAPerfilCompetencial()
        assertEquals(DescripcionPuestoSeccion.PERFIL_COMPETENCIAL, perfil.seccion)
        // Scale "03" takes the value -1 once the profile section is reached.
        assertEquals(-1, coordinator.cambiarPerfilCompetencial("03", -1).perfilCompetencial.valor("03"))
        // Saving only returns a pending-development notice.
        assertEquals("Pendiente de desarrollo", coordinator.guardar().aviso)
    }
}
