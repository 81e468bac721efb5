/*
 * Holds one city with its country code, region and coordinates; instances compare by value.
 */
package ai.nordaza.mobile

data class CiudadVacante(
    val id: String,
    val paisCodigo: String,
    val nombre: String,
    val region: String,
    val latitud: Double,
    val longitud: Double,
)
