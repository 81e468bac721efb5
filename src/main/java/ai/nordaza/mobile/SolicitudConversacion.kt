/*
 * Pairs conversation text with its capture stage, revision and generation values.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.EtapaConversacionCaptura

data class SolicitudConversacion(
    val revision: Long,
    val generacion: Long,
    val etapa: EtapaConversacionCaptura,
    val texto: String
)
