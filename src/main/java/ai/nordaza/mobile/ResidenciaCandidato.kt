/*
 * Candidate residence with city id, city, country, region, coordinates and a precision label.
 */
package ai.nordaza.mobile

data class ResidenciaCandidato(
    val ciudadId: String,
    val ciudad: String,
    val pais: String,
    val region: String,
    val latitud: Double,
    val longitud: Double,
    val precision: String,
)
