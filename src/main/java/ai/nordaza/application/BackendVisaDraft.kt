/*
 * Immutable draft holding one nivel string and a list of paises.
 */
package ai.nordaza.application

data class BackendVisaDraft(
    val nivel: String,
    val paises: List<String>,
)
