/*
 * Records a campo's check; by default verificado is false, observaciones empty, valorConfirmado
 * null.
 */
package ai.nordaza.mobile

data class VerificacionEntrevista(
    val campo: String,
    val verificado: Boolean = false,
    val observaciones: String = "",
    val valorConfirmado: ValorEntrevista? = null
)
