/*
 * Immutable record with two Long revisions, where revisionConfirmada may be null and pendientes
 * defaults to an empty list.
 */
package ai.nordaza.mobile

data class PuestoParaVacante(
    val puestoId: String,
    val nombre: String,
    val revisionActual: Long,
    val revisionConfirmada: Long?,
    val puedeCrearVacante: Boolean,
    val pendientes: List<String> = emptyList()
)
