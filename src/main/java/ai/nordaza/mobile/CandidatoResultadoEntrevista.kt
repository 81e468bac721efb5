/*
 * Immutable record of one application's interview outcome, where reserva, actitud and actualizado
 * may be null.
 */
package ai.nordaza.mobile

data class CandidatoResultadoEntrevista(
    val aplicacionId: String,
    val nombreCandidato: String,
    val reserva: ReservaEstructurada?,
    val estado: String,
    val actitud: String?,
    val resultado: ResultadoEntrevista,
    val actualizado: String?
)
