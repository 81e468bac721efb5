/*
 * Carries one accion on an application within a process; plan defaults to null.
 */
package ai.nordaza.mobile

data class SolicitudSeguimiento(
    val requestId: String,
    val procesoId: String,
    val aplicacionId: String,
    val expectedVersion: Long,
    val accion: String,
    val plan: BorradorAgenda? = null,
)
