/*
 * Interview booking record with booking id, slot id, start, end and booking date.
 */
package ai.nordaza.mobile

data class ReservaEntrevista(
    val reservaId: String,
    val slotId: String,
    val inicio: String,
    val fin: String,
    val fechaReserva: String,
)
