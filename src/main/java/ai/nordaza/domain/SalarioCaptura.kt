/*
 * Salary data where every field is nullable and defaults to null; @JvmOverloads gives Java callers
 * constructors that omit trailing arguments.
 */
package ai.nordaza.domain

import java.math.BigDecimal

data class SalarioCaptura @JvmOverloads constructor(
    val minimo: BigDecimal? = null,
    val maximo: BigDecimal? = null,
    val moneda: String? = null,
    val periodicidad: PeriodicidadSalario? = null,
)
