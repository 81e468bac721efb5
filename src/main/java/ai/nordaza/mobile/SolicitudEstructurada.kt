/*
 * Shares SolicitudEntrevista's ids and version but carries a BorradorEntrevista instead.
 */
package ai.nordaza.mobile

data class SolicitudEstructurada(
    val requestId: String,
    val procesoId: String,
    val aplicacionId: String,
    val expectedVersion: Long,
    val borrador: BorradorEntrevista
)
