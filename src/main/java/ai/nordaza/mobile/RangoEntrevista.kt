/*
 * Immutable record holding fecha, inicio and fin as plain Strings, with no parsing or checks.
 */
package ai.nordaza.mobile

data class RangoEntrevista(
    val fecha: String,
    val inicio: String,
    val fin: String
)
