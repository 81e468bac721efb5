/*
 * One evaluation per capacidadId, where calificacion is nullable and stays null unless a score is
 * supplied.
 */
package ai.nordaza.mobile

data class EvaluacionEntrevista(
    val capacidadId: String,
    val calificacion: Int? = null,
    val observaciones: String = ""
)
