/*
 * Four capture-conversation stages whose ordinals follow declaration order, starting with
 * EVALUAR_NECESIDAD.
 */
package ai.nordaza.domain

enum class EtapaConversacionCaptura {
    EVALUAR_NECESIDAD,
    GENERAR_FUNCIONES,
    INTERPRETAR_HORARIO,
    REVISAR_ORTOGRAFIA,
}
