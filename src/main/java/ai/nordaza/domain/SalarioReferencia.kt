/*
 * Salary range where, unlike SalarioCaptura, both bounds, the currency and the periodicity are all
 * required.
 */
package ai.nordaza.domain

import java.math.BigDecimal

data class SalarioReferencia(
    val minimo: BigDecimal,
    val maximo: BigDecimal,
    val moneda: MonedaReferencia,
    val periodicidad: PeriodicidadSalario,
)
