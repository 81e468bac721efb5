/*
 * Three process requests share a sealed type with a requestId, so a when over SolicitudProceso can
 * match Lanzar, Ampliar and Captacion exhaustively.
 */
package ai.nordaza.mobile

sealed interface SolicitudProceso {
    val requestId: String

    data class Lanzar(
        override val requestId: String,
        val vacanteId: String,
        val diasHastaCheckpoint: Int,
    ) : SolicitudProceso

    /**
     * Ampliar and Captacion target an existing procesoId at expectedVersion; Lanzar starts from a
     * vacanteId instead.
     */
    data class Ampliar(
        override val requestId: String,
        val procesoId: String,
        val expectedVersion: Long,
    ) : SolicitudProceso

    data class Captacion(
        override val requestId: String,
        val procesoId: String,
        val expectedVersion: Long,
        val aceptandoAplicaciones: Boolean,
    ) : SolicitudProceso
}
