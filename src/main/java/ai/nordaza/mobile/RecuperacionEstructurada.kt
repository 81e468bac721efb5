package ai.nordaza.mobile

/** Recuperación de la hoja de entrevista estructurada. */
data class RecuperacionEstructurada(
    val procesoId: String,
    val aplicacionId: String,
    val version: Long,
    val borrador: BorradorEntrevista,
    val pendiente: SolicitudEstructurada? = null,
)
