/*
 * Holds a form with its position id and confirmed revision; versionContrato defaults to 3.
 */
package ai.nordaza.mobile

data class VacanteRecuperacion(
    val puestoId: String,
    val revisionConfirmada: Long,
    val formulario: FormularioVacante,
    val requestId: String? = null,
    val versionContrato: Int = 3,
    val destino: DestinoVacanteGuardada? = null
)
