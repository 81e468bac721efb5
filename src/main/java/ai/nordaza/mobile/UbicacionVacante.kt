/*
 * Holds a vacancy location and checks that its text fields and coordinates are usable.
 */
package ai.nordaza.mobile

data class UbicacionVacante(
    val pais: String,
    val ciudad: String,
    val region: String,
    val latitud: Double,
    val longitud: Double,
    val precision: PrecisionUbicacion? = null,
    val ciudadId: String? = null
) {
    val aproximada: Boolean
        get() = precision == PrecisionUbicacion.CIUDAD

    fun valida(): Boolean {
        if (pais.isBlank() || ciudad.isBlank() || region.isBlank() || !latitud.isFinite() || !longitud.isFinite()) {
            return false
        }
        if (latitud !in -90.0..90.0 || longitud !in -180.0..180.0) {
            return false
        }
        // City-precision locations also need a non-blank city id; null or any other precision
        // skips this check.
        return !aproximada || !ciudadId.isNullOrBlank()
    }
}
