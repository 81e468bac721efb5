/*
 * Names one application within a process, with expected version and selection flag.
 */
package ai.nordaza.mobile

data class SolicitudEntrevista(
    val requestId: String,
    val procesoId: String,
    val aplicacionId: String,
    val expectedVersion: Long,
    val seleccionado: Boolean
)
