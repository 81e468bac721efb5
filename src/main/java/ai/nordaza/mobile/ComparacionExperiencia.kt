/*
 * Pairs a declared count with an optional required one; score and overqualification default to
 * null when omitted.
 */
package ai.nordaza.mobile

data class ComparacionExperiencia(
    val referencia: String,
    val texto: String,
    val requerido: Int?,
    val declarado: Int,
    val situacion: String?,
    val puntos: Double? = null,
    val sobrecalificacion: Int? = null,
)
