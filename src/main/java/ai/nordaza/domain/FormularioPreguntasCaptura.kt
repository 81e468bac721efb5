/*
 * Groups capture questions under a puestoId, a revision number and a rules version string.
 */
package ai.nordaza.domain

data class FormularioPreguntasCaptura(
    val puestoId: String,
    val revision: Long,
    val versionReglas: String,
    val preguntas: List<PreguntaCaptura>
)
