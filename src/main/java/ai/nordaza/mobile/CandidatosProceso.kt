/*
 * Candidates of one process; totalCandidatos is a separate Long, not derived from the list's size.
 */
package ai.nordaza.mobile

data class CandidatosProceso(
    val procesoId: String,
    val totalCandidatos: Long,
    val candidatos: List<CandidatoProceso>
)
