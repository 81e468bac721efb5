package ai.nordaza.mobile

/** Recuperación de un proceso: la solicitud padre y su [entrevista] pendiente. */
data class RecuperacionProceso(
    val vacanteId: String? = null,
    val diasHastaCheckpoint: String = "7",
    val solicitud: SolicitudProceso? = null,
    val entrevista: SolicitudEntrevista? = null,
)
