package ai.nordaza.mobile

/** Recuperación del borrador de oferta. */
data class RecuperacionOferta(
    val procesoId: String,
    val aplicacionId: String,
    val version: Long,
    val borrador: BorradorOferta,
    val pendiente: SolicitudOferta? = null,
)
