/*
 * Enumerates travel frequency bands whose declaration order rises from yearly to more than three
 * monthly, each with a Spanish label.
 */
package ai.nordaza.domain

enum class FrecuenciaViajes(val etiqueta: String) {
    ANUAL_1_A_3("De una a tres veces por año"),
    SEMESTRAL_1_A_3("De una a tres veces por semestre"),
    TRIMESTRAL_1_A_3("De una a tres veces por trimestre"),
    MENSUAL_1_A_3("De una a tres veces por mes"),
    MENSUAL_MAS_DE_3("Más de 3 veces por mes")
}
