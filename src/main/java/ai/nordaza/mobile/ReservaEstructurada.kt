/*
 * Structured booking record with booking id, start, end and a time zone.
 */
package ai.nordaza.mobile

data class ReservaEstructurada(
    val reservaId: String,
    val inicio: String,
    val fin: String,
    val zonaHoraria: String,
)
