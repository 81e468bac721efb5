/*
 * Declares four fixed constants; their ordinals follow declaration order, with NOMBRE first.
 */
package ai.nordaza.mobile

enum class DatoInicio { NOMBRE, PROPOSITO, ACTIVIDAD, PAIS }
