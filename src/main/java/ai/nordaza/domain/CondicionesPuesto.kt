package ai.nordaza.domain

/**
 * Condiciones del puesto capturadas por el editor; todos los campos son opcionales.
 */
data class CondicionesPuesto(
    val compensaciones: Set<TipoCompensacion> = emptySet(),
    val viajes: RequisitoViaje? = null,
    val visa: RequisitoVisa? = null,
    val licencia: RequisitoLicencia? = null,
    val vehiculo: RequisitoVehiculo? = null,
    val modalidad: String? = null,
    val otrasCondiciones: String? = null,
    val observaciones: String? = null,
    val rangoEdad: RangoEdad? = null,
)
