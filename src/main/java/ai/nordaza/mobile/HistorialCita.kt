/*
 * Pairs an interview's state with its reservation, which may be absent.
 */
package ai.nordaza.mobile

data class HistorialCita(
    val reserva: ReservaEntrevista?,
    val estado: SituacionEntrevista
)
