/*
 * Read-side counterpart of the conditions draft, with the same fields but view types where the
 * draft holds draft types.
 */
package ai.nordaza.application

data class BackendCondicionesView(
    val compensaciones: Set<String>,
    val viajes: BackendViajeView?,
    val visa: BackendVisaView?,
    val licencia: BackendLicenciaView?,
    val vehiculo: BackendVehiculoView?,
    val modalidad: String?,
    val otrasCondiciones: String?,
    val observaciones: String?,
    val rangoEdad: BackendRangoEdadView?,
)
