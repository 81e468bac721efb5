package ai.nordaza.mobile

/**
 * Control de una sección pendiente de desarrollo; queda deshabilitado por defecto.
 */
data class DescripcionPuestoControlPendiente(
    val testTag: String,
    val habilitado: Boolean = false,
)
