/*
 * A closed set of four outcomes, so a `when` over them can be exhaustive without an else branch.
 */
package ai.nordaza.mobile

enum class ComparacionAspiracion {
    DENTRO,
    POR_ENCIMA,
    POR_DEBAJO,
    SIN_COMPARACION,
}
