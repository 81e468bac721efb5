/*
 * Travel requirement with a required level, an optional scope and an optional free-text frequency
 * or duration detail.
 */
package ai.nordaza.domain

data class RequisitoViaje(
    val nivel: NivelRequisito,
    val alcance: AlcanceViaje?,
    val detalleFrecuenciaDuracion: String?,
)
