/*
 * Outcome kinds for a capture conversation: ACLARAR plus four REVISAR_ variants, each naming the
 * area it refers to.
 */
package ai.nordaza.domain

enum class TipoResultadoConversacionCaptura {
    ACLARAR,
    REVISAR_NECESIDAD,
    REVISAR_FUNCIONES,
    REVISAR_HORARIO,
    REVISAR_ORTOGRAFIA,
}
