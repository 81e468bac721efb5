/*
 * Six fixed constants; declaration order sets each constant's ordinal value.
 */
package ai.nordaza.domain

enum class PeriodicidadSalario {
    MENSUAL,
    QUINCENAL,
    SEMANAL,
    POR_HORA,
    POR_PROYECTO,
    DIA
}
