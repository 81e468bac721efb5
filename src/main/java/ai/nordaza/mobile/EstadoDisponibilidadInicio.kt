/*
 * Four constants; their ordinals follow declaration order, from INMEDIATA through SIN_RESPUESTA.
 */
package ai.nordaza.mobile

enum class EstadoDisponibilidadInicio {
    INMEDIATA,
    HASTA_UNA_SEMANA,
    MAS_DE_UNA_SEMANA,
    SIN_RESPUESTA,
}
