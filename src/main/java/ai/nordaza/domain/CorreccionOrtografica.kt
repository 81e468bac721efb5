/*
 * Immutable record pairing an original text with its corrected form for one CampoTextoCaptura
 * field, optionally tied to a funcionId.
 */
package ai.nordaza.domain

data class CorreccionOrtografica @JvmOverloads constructor(
    val id: String = "",
    val campo: CampoTextoCaptura = CampoTextoCaptura.OBJETIVO,
    val funcionId: String? = null,
    val original: String = "",
    val corregido: String = "",
    val tipoRevision: String = "ORTOGRAFIA"
)
