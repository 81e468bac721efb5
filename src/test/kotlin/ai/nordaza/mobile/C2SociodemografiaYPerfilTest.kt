/*
 * Covers the pure helpers behind the sociodemographic section and the competency profile. The
 * tests check currency search and ordering, confirmation of an age box, salary parsing and
 * formatting, and the reading and shading of a profile scale. Every call returns a new value or
 * the same instance, and the tests compare those values directly.
 */
package ai.nordaza.mobile

import java.math.BigDecimal
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Currency search, range and salary edition and display, and the competency scales. */
class C2SociodemografiaYPerfilTest {
    /**
     * All currencies, in their declared order, as the search input.
     */
    private val monedas = MonedaSociodemografica.entries

    @Test
    fun busquedaDeMonedaIgnoraAcentosYOrdenaPorCercania() {
        // A blank query returns the whole list unchanged.
        assertEquals(monedas, DescripcionPuestoMonedaConsulta.filtrar(monedas, "  "))
        // The accented query "Dólar" matches only USD.
        assertEquals(listOf(MonedaSociodemografica.USD), DescripcionPuestoMonedaConsulta.filtrar(monedas, "Dólar"))
        // A code that starts with the text comes before names that only contain it.
        assertEquals(
            listOf(MonedaSociodemografica.EUR, MonedaSociodemografica.DOP, MonedaSociodemografica.USD),
            DescripcionPuestoMonedaConsulta.filtrar(monedas, "e"),
        )
        // A query with no match returns an empty list.
        assertEquals(emptyList<MonedaSociodemografica>(), DescripcionPuestoMonedaConsulta.filtrar(monedas, "yen"))
    }

    @Test
    fun edadEscritaSoloCambiaElExtremoEditadoDentroDeLaMaqueta() {
        val rango = RangoEntero(18, 70)
        // Non-numeric text leaves the range unchanged and not accepted, with no rejection code.
        val texto = DescripcionPuestoRangoFormulario.confirmarEdad(rango, RangoFormularioExtremo.MINIMO, "abc")
        assertEquals(RangoFormularioResultado(rango, aceptado = false), texto)
        // A maximum of 75 lies beyond 70 and is rejected with age_range_invalid.
        assertEquals(
            RangoFormularioResultado(rango, aceptado = false, rechazo = "age_range_invalid"),
            DescripcionPuestoRangoFormulario.confirmarEdad(rango, RangoFormularioExtremo.MAXIMO, "75"),
        )
        // A valid 45 changes only the maximum; the minimum stays at 18.
        assertEquals(
            RangoEntero(18, 45),
            DescripcionPuestoRangoFormulario.confirmarEdad(rango, RangoFormularioExtremo.MAXIMO, "45").rango,
        )
    }

    @Test
    fun salarioSeMuestraConSimboloYSoloHayCandidatoCompleto() {
        // The amount is shown with the currency symbol and two decimals, using the locale's
        // grouping: 1234567.5 becomes 1,234,567.50 under Locale.US. Under Locale.GERMANY the
        // separators swap.
        assertEquals(
            "RD$ 1,234,567.50",
            DescripcionPuestoSalarioFormulario.formatear(BigDecimal("1234567.5"), MonedaSociodemografica.DOP, Locale.US),
        )
        assertEquals(
            "€ -1.000,50",
            DescripcionPuestoSalarioFormulario.formatear(BigDecimal("-1000.5"), MonedaSociodemografica.EUR, Locale.GERMANY),
        )
        // The typed text is trimmed. With no currency, the visible text is the plain amount with
        // two decimals.
        val escrito = DescripcionPuestoSalarioFormulario.confirmar(SalarioFormularioState(), RangoFormularioExtremo.MINIMO, " 1500.5 ").salario
        assertEquals("1500.50", DescripcionPuestoSalarioFormulario.textoVisible(escrito, RangoFormularioExtremo.MINIMO, null, Locale.US))
        // "2.000," is not accepted, and the box keeps showing exactly what was typed.
        val incompleto = DescripcionPuestoSalarioFormulario.confirmar(escrito, RangoFormularioExtremo.MAXIMO, "2.000,")
        assertFalse(incompleto.aceptado)
        assertEquals("2.000,", DescripcionPuestoSalarioFormulario.textoVisible(incompleto.salario, RangoFormularioExtremo.MAXIMO, null, Locale.US))

        val completo = DescripcionPuestoSalarioFormulario.confirmar(escrito, RangoFormularioExtremo.MAXIMO, "1500.50").salario
        // A salary candidate exists only when both currency and periodicity are set.
        assertNull(DescripcionPuestoSalarioFormulario.candidato(completo, null, PeriodicidadSociodemografica.MENSUAL))
        assertNull(DescripcionPuestoSalarioFormulario.candidato(completo, MonedaSociodemografica.USD, null))
        assertNotNull(DescripcionPuestoSalarioFormulario.candidato(completo, MonedaSociodemografica.USD, PeriodicidadSociodemografica.MENSUAL))
    }

    @Test
    fun escalasDelPerfilLeenElPoloQuePredominaYSuSombreado() {
        val inicial = DescripcionPuestoPerfilCompetencialState()
        // With no value chosen, the scale shows its centre description and has no counterpart.
        assertEquals(PerfilCompetencialMaqueta.DESCRIPCION_CENTRO, inicial.presentacion("03").descripcion)
        assertNull(inicial.lectura("03").contrapartida)

        // -1 leans moderately towards Polo A. The reading names the pole and the reduced opposite
        // pole, and shades the left side with the lighter tone.
        val moderado = inicial.cambiar("03", -1)
        val lectura = moderado.lectura("03")
        assertEquals("Firmeza expresiva", lectura.poloElegido)
        assertEquals("Predominio moderado del Polo A", lectura.rotulo)
        assertEquals("Contrapartida: se reduce el énfasis esperado en «Sintonía interpersonal».", lectura.contrapartida)
        assertEquals(SombreadoPolos(TonoSombreadoPolo.METRO_BISCAY_100, TonoSombreadoPolo.BLANCO), moderado.presentacion("03").sombreado)
        // +2 moves the shading to the right side with the stronger 300 tone.
        assertEquals(
            SombreadoPolos(TonoSombreadoPolo.BLANCO, TonoSombreadoPolo.METRO_BISCAY_300),
            moderado.cambiar("03", 2).presentacion("03").sombreado,
        )

        // An out-of-range value of 3 and an unknown scale "11" both return the same instance.
        assertSame(moderado, moderado.cambiar("03", 3))
        assertSame(moderado, moderado.cambiar("11", 1))
    }
}
