/*
 * Enumerates frequency options from "No requerido" through at least weekly, plus OTRO, each with a
 * Spanish label.
 */
package ai.nordaza.domain

enum class FrecuenciaHorasExtra(val etiqueta: String) {
    NO_REQUERIDO("No requerido"),
    UNA_VEZ_AL_MES("Una vez al mes"),
    DOS_A_TRES_VECES_POR_MES("Dos a tres veces por mes"),
    AL_MENOS_UNA_VEZ_POR_SEMANA("Al menos una vez por semana"),
    OTRO("Otro")
}
