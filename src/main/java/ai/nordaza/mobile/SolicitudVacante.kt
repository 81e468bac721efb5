/*
 * Bundles a vacancy form for puestoId at a confirmed revision; versionContrato defaults to 3,
 * destino to null.
 */
package ai.nordaza.mobile

data class SolicitudVacante(
    val requestId: String,
    val puestoId: String,
    val revisionConfirmada: Long,
    val formulario: FormularioVacante,
    val versionContrato: Int = 3,
    val destino: DestinoVacanteGuardada? = null,
)
