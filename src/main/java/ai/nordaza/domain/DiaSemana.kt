/*
 * Seven days whose ordinals run from LUNES at 0 to DOMINGO at 6.
 */
package ai.nordaza.domain

enum class DiaSemana {
    LUNES,
    MARTES,
    MIERCOLES,
    JUEVES,
    VIERNES,
    SABADO,
    DOMINGO,
}
