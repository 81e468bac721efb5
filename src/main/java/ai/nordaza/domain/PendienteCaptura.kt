/*
 * Pairs a field name (campo) with its question text (pregunta).
 */
package ai.nordaza.domain

data class PendienteCaptura(
    val campo: String,
    val pregunta: String
)
