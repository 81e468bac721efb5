package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura

/**
 * Recuperación pura de la captura de puestos: los datos, su generación, el
 * guardado pendiente, el [contextoBase] y la confirmación del héroe pendiente.
 */
data class RecuperacionCaptura(
    val data: CapturaPuesto,
    val generacion: Long,
    val guardadoPendiente: GuardadoCaptura?,
    val contextoBase: ContextoCaptura?,
    val confirmacionHeroPendiente: ConfirmacionHeroImagen? = null,
)
