/*
 * Travel-duration ranges ordered shortest to longest, and each carries its Spanish display text in
 * etiqueta.
 */
package ai.nordaza.domain

enum class DuracionViajes(val etiqueta: String) {
    DIAS_1_A_3("De uno a tres días"),
    UNA_SEMANA("De una semana"),
    SEMANAS_1_A_2("De una a dos semanas"),
    SEMANAS_3_A_4("De tres a cuatro semanas"),
    MAS_DE_4_SEMANAS("Más de 4 semanas"),
}
