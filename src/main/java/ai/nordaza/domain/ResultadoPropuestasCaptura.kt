/*
 * Result holding a CapturaPuesto, the applied and rejected entries as string lists, and an
 * optional error message.
 */
package ai.nordaza.domain

data class ResultadoPropuestasCaptura(
    val captura: CapturaPuesto,
    val aplicadas: List<String>,
    val rechazadas: List<String>,
    val error: String?,
)
