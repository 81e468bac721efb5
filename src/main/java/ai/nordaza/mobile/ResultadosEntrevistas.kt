/*
 * Holds a process id, the position and organization names, and the list of candidate interview
 * results.
 */
package ai.nordaza.mobile

data class ResultadosEntrevistas(
    val procesoId: String,
    val nombrePuesto: String,
    val nombreOrganizacion: String,
    val candidatos: List<CandidatoResultadoEntrevista>
)
