/*
 * Immutable value holding a list of rompehielo strings and two summary strings.
 */
package ai.nordaza.mobile

data class IntroduccionEntrevista(
    val rompehielo: List<String>,
    val resumenEmpresa: String,
    val resumenPuesto: String
)
