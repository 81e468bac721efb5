/*
 * Groups notices with an unread count, time zone ID and push flag.
 */
package ai.nordaza.mobile

import java.time.ZoneId

data class BandejaAvisos(
    val avisos: List<AvisoNordaza> = emptyList(),
    val noLeidas: Int = 0,
    val zonaHoraria: String = ZoneId.systemDefault().id,
    val pushDisponible: Boolean = false
)
