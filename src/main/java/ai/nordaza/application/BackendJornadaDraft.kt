/*
 * Schedule input where days form a set, so duplicate days collapse.
 */
package ai.nordaza.application

data class BackendJornadaDraft(
    val dias: Set<String>,
    val entradaMinuto: Int,
    val salidaMinuto: Int
)
