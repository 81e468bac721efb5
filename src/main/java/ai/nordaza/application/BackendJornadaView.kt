/*
 * Has the same three fields as BackendJornadaDraft: days plus entry and exit minutes.
 */
package ai.nordaza.application

data class BackendJornadaView(
    val dias: Set<String>,
    val entradaMinuto: Int,
    val salidaMinuto: Int
)
