/*
 * Mirrors BackendSalarioDraft; equality goes through BigDecimal.equals, so minimo 5.0 and 5.00
 * make two views unequal.
 */
package ai.nordaza.application

import java.math.BigDecimal

data class BackendSalarioView(val minimo: BigDecimal, val maximo: BigDecimal, val moneda: String, val periodicidad: String)
