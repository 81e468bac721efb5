/*
 * Start-availability state with nullable type, date and days since application.
 */
package ai.nordaza.mobile

data class DisponibilidadInicio(
    val estado: EstadoDisponibilidadInicio,
    val tipo: String?,
    val fecha: String?,
    val diasDesdeAplicacion: Int?
)
