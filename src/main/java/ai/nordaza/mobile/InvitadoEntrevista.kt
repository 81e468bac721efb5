/*
 * Bundles an interview candidate with an optional WhatsApp phone, a booking link and an optional
 * reservation.
 */
package ai.nordaza.mobile

data class InvitadoEntrevista(
    val candidato: CandidatoProceso,
    val telefonoWhatsApp: String?,
    val enlaceReserva: String,
    val reserva: ReservaEntrevista?,
)
