/*
 * Pairs a field name with its original value and a proposed replacement.
 */
package ai.nordaza.mobile

data class CorreccionOferta(
    val campo: String,
    val original: String,
    val propuesto: String
)
