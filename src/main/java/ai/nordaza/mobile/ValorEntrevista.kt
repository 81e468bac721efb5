/*
 * Holds one immutable String, json, compared by value as a data class.
 */
package ai.nordaza.mobile

data class ValorEntrevista(
    val json: String
)
