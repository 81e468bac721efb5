/*
 * Links a named field's text to a proposal id and a source string.
 */
package ai.nordaza.domain

data class FuenteTextoCaptura(
    val campo: String,
    val propuestaId: String,
    val texto: String,
    val fuente: String
)
