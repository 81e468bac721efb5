/*
 * Immutable request for an AccionOferta on one aplicacionId at expectedVersion; borrador and
 * huella default to null, and tipos to empty.
 */
package ai.nordaza.mobile

data class SolicitudOferta(
    val requestId: String,
    val procesoId: String,
    val aplicacionId: String,
    val expectedVersion: Long,
    val accion: AccionOferta,
    val borrador: BorradorOferta? = null,
    val tipos: List<String> = emptyList(),
    val huella: String? = null,
)
