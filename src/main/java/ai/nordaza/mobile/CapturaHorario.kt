/*
 * Turns a CapturaPuesto's shifts into weekday schedule text: filas builds one row per DiaSemana
 * entry, and resumen prefixes each row with the Spanish day name, one row per line.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.FormatoHorario

internal object CapturaHorario {
    fun hora(minutos: Int): String = FormatoHorario.doceHoras(minutos)

    fun dia(day: DiaSemana): String = when (day) {
        DiaSemana.LUNES -> "Lunes"
        DiaSemana.MARTES -> "Martes"
        DiaSemana.MIERCOLES -> "Miércoles"
        DiaSemana.JUEVES -> "Jueves"
        DiaSemana.VIERNES -> "Viernes"
        DiaSemana.SABADO -> "Sábado"
        DiaSemana.DOMINGO -> "Domingo"
    }

    /**
     * Each day lists the shifts whose dias contain it, earliest entrada first, joined with " · ";
     * a day with no shifts reads "Sin jornada".
     */
    fun filas(d: CapturaPuesto): List<Pair<DiaSemana, String>> = DiaSemana.entries.map { dia ->
        val franjas = d.jornada
            .filter { dia in it.dias }
            .sortedBy { it.entradaMinuto }
            .joinToString(" · ") { "${hora(it.entradaMinuto)}–${hora(it.salidaMinuto)}" }
            .ifBlank { "Sin jornada" }
        dia to franjas
    }

    fun resumen(d: CapturaPuesto): String =
        filas(d).joinToString("\n") { (diaSemana, horario) -> "${dia(diaSemana)}: $horario" }
}
