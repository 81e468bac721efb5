/*
 * Enumerates exactly three TipoVehiculo constants, whose ordinals follow their declaration order.
 */
package ai.nordaza.domain

enum class TipoVehiculo {
    AUTOMOVIL,
    MOTOCICLETA,
    OTRO,
}
