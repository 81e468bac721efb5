/*
 * Immutable request pairing an EleccionJerarquia for one puestoId with its requestId and
 * expectedVersion.
 */
package ai.nordaza.mobile

data class SolicitudJerarquia(
    val requestId: String,
    val puestoId: String,
    val expectedVersion: Long,
    val eleccion: EleccionJerarquia,
)
