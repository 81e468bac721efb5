/*
 * Per-vacancy summary, the element type VacanteRepository.listar returns; modalidad defaults to
 * null and versionContrato to 1.
 */
package ai.nordaza.mobile

data class VacanteResumen(
    val vacanteId: String,
    val puestoId: String,
    val nombrePuesto: String,
    val plazas: Int,
    val tipoContrato: String,
    val nodos: List<NodoVacante>,
    val createdAt: String,
    val modalidad: ModalidadTrabajo? = null,
    val versionContrato: Int = 1
)
