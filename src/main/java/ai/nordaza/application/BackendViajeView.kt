/*
 * Immutable data holder pairing a required nivel with two nullable strings.
 */
package ai.nordaza.application

data class BackendViajeView(
    val nivel: String,
    val alcance: String?,
    val detalleFrecuenciaDuracion: String?,
)
