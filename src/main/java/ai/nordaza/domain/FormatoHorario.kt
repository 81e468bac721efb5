/*
 * Turns a count of minutes since midnight into twelve-hour clock text with Spanish "a. m." or "p.
 * m." suffixes.
 */
package ai.nordaza.domain

import java.util.Locale

object FormatoHorario {
    fun doceHoras(minuto: Int): String {
        require(minuto in 0..1440)
        // The modulo lets 1440 wrap to hour 0, so the output is "12:00 a. m.".
        val hora24 = (minuto / 60) % 24
        val hora = hora24 % 12
        return String.format(
            Locale.ROOT,
            "%d:%02d %s",
            if (hora == 0) 12 else hora,
            minuto % 60,
            if (hora24 < 12) "a. m." else "p. m."
        )
    }
}
