/*
 * Pairs a required availability type with a nullable date string.
 */
package ai.nordaza.mobile

data class DisponibilidadCandidato(
    val tipo: String,
    val fecha: String?,
)
