package ai.nordaza.mobile

/**
 * Conjunto de recursos de la vacante activa: [repository] y [journal], más los
 * callbacks que consultan y cierran la sesión.
 */
internal class RecursosVacante(
    val repository: VacanteRepository,
    val journal: VacanteJournal,
    val organizationId: String?,
    /** Indica si hay una captura pendiente para el id dado. */
    val tieneCapturaPendiente: (String) -> Boolean,
    /** Indica si los recursos siguen activos. */
    val activa: () -> Boolean = { true },
    /** Indica si se puede pedir login de nuevo. */
    val puedePedirLogin: () -> Boolean = { true },
    val cerrar: () -> Unit = {},
)
