/*
 * Holds the minimum and maximum salary form fields, each defaulting to CampoSalarioFormulario(),
 * and lets callers read or swap either end by RangoFormularioExtremo.
 */
package ai.nordaza.mobile

import java.math.BigDecimal

data class SalarioFormularioState(
    val minimo: CampoSalarioFormulario = CampoSalarioFormulario(),
    val maximo: CampoSalarioFormulario = CampoSalarioFormulario()
) {
    /**
     * Goes through campo, so the result is null whenever that field's valor is null.
     */
    fun valor(extremo: RangoFormularioExtremo): BigDecimal? = campo(extremo).valor
    fun campo(extremo: RangoFormularioExtremo): CampoSalarioFormulario = when (extremo) {
        RangoFormularioExtremo.MINIMO -> minimo
        RangoFormularioExtremo.MAXIMO -> maximo
    }
    /**
     * Returns a new state through copy that keeps the other end; this instance is left unchanged.
     */
    fun reemplazar(extremo: RangoFormularioExtremo, campo: CampoSalarioFormulario): SalarioFormularioState = when (extremo) {
        RangoFormularioExtremo.MINIMO -> copy(minimo = campo)
        RangoFormularioExtremo.MAXIMO -> copy(maximo = campo)
    }
}
