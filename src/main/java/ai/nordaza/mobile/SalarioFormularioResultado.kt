/*
 * Pairs a salary form state with an accepted flag; rechazo defaults to null and can carry a
 * rejection text.
 */
package ai.nordaza.mobile

data class SalarioFormularioResultado(
    val salario: SalarioFormularioState,
    val aceptado: Boolean,
    val rechazo: String? = null
)
