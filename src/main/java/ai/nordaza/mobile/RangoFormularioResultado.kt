/*
 * Wraps a RangoEntero with an aceptado flag, and rechazo is null unless a value is passed.
 */
package ai.nordaza.mobile

data class RangoFormularioResultado(
    val rango: RangoEntero,
    val aceptado: Boolean,
    val rechazo: String? = null
)
