/*
 * Interview result as an optional percentage with evaluated and total counts.
 */
package ai.nordaza.mobile

data class ResultadoEntrevista(
    val porcentaje: Double?,
    val evaluadas: Int,
    val total: Int,
)
