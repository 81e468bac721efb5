/*
 * Bundles a BorradorAgenda with request id, process id and expected version.
 */
package ai.nordaza.mobile

data class SolicitudAgenda(
    val requestId: String,
    val procesoId: String,
    val expectedVersion: Long,
    val borrador: BorradorAgenda
)
