/*
 * Lists four contract types, each holding a readable Spanish label in etiqueta.
 */
package ai.nordaza.mobile

enum class TipoContratoVacante(val etiqueta: String) {
    PERMANENTE("Permanente"),
    TEMPORAL("Temporal"),
    POR_OBRA("Por obra"),
    INDEPENDIENTE("Independiente"),
}
