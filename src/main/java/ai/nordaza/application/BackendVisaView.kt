/*
 * Immutable view with the same nivel and paises shape as BackendVisaDraft.
 */
package ai.nordaza.application

data class BackendVisaView(
    val nivel: String,
    val paises: List<String>,
)
