/*
 * Keeps minimo and maximo as BigDecimal so amounts stay exact decimals, with moneda and
 * periodicidad as strings.
 */
package ai.nordaza.application

import java.math.BigDecimal

data class BackendSalarioDraft(val minimo: BigDecimal, val maximo: BigDecimal, val moneda: String, val periodicidad: String)
