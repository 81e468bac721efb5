/*
 * Lists duration units for a vacancy, each with a Spanish display label.
 */
package ai.nordaza.mobile

enum class UnidadDuracionVacante(val etiqueta: String) {
    DIAS("Días"),
    SEMANAS("Semanas"),
    MESES("Meses")
}
