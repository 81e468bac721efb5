/*
 * Holds a candidate's salary range as BigDecimal bounds, with its currency and pay periodicity.
 */
package ai.nordaza.mobile

import java.math.BigDecimal

data class SalarioFormularioCandidato(
    val minimo: BigDecimal,
    val maximo: BigDecimal,
    val moneda: MonedaSociodemografica,
    val periodicidad: PeriodicidadSociodemografica
)
