/*
 * Salary form field holding a parsed amount, null when absent, plus incomplete input text.
 */
package ai.nordaza.mobile

import java.math.BigDecimal

data class CampoSalarioFormulario(
    val valor: BigDecimal? = null,
    val textoIncompleto: String = ""
)
