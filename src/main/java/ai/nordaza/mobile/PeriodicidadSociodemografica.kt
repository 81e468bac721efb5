/*
 * Seven periodicity options, each paired with an uppercase label in which underscores become
 * spaces.
 */
package ai.nordaza.mobile

enum class PeriodicidadSociodemografica(val etiqueta: String) {
    POR_HORA("POR HORA"), DIARIO("DIARIO"), SEMANAL("SEMANAL"), QUINCENAL("QUINCENAL"),
    MENSUAL("MENSUAL"), ANUAL("ANUAL"), POR_PROYECTO("POR PROYECTO")
}
