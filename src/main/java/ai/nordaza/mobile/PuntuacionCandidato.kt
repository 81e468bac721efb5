/*
 * Immutable record of six values, five Doubles plus a version String, compared field by field as a
 * data class.
 */
package ai.nordaza.mobile

data class PuntuacionCandidato(
    val obtenida: Double,
    val minima: Double,
    val maxima: Double,
    val absoluta: Double,
    val maximaAbsoluta: Double,
    val version: String
)
