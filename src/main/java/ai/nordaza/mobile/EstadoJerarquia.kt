/*
 * Three constants, each carrying a fixed, readable etiqueta string.
 */
package ai.nordaza.mobile

enum class EstadoJerarquia(val etiqueta: String) {
    INCOMPLETO("Incompleto"),
    POR_JERARQUIZAR("Por jerarquizar"),
    COMPLETO("Completo"),
}
