/*
 * Turns salary periodicity, currency codes and capture step or section identifiers into Spanish
 * labels, symbols and emoji for display.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.PeriodicidadSalario
import java.util.Currency
import java.util.Locale

fun PeriodicidadSalario.etiquetaOferta(): String = when (this) {
    PeriodicidadSalario.POR_HORA -> "Por hora"
    PeriodicidadSalario.DIA -> "Por día"
    PeriodicidadSalario.SEMANAL -> "Por semana"
    PeriodicidadSalario.QUINCENAL -> "Por quincena"
    PeriodicidadSalario.MENSUAL -> "Por mes"
    PeriodicidadSalario.POR_PROYECTO -> "Por proyecto"
}

/**
 * HNL is forced to "L." and null gives an empty string; other codes use the locale's JDK symbol,
 * and if Currency.getInstance rejects a code such as "XYZ" the code itself is returned.
 */
fun simboloOferta(
    moneda: String?,
    locale: Locale
): String = when (moneda) {
    "HNL" -> "L."
    null -> ""
    else -> runCatching { Currency.getInstance(moneda).getSymbol(locale) }.getOrElse { moneda }
}

/**
 * Checked in order with the first match winning; prefix and substring tests catch whole step
 * families, e.g. "SALARIO_BASE" gives 💵, and unmatched steps get null.
 */
fun emojiCaptura(paso: String): String? = when {
    paso == "EXPERIENCIA_OBJETIVO" || paso.startsWith("NIVEL_FUNCION:") -> "💪"
    paso == "OBJETIVO" || paso == "NECESIDAD" || paso == "RESUMEN_NECESIDAD" ||
        paso == "METODOLOGIA" -> "🎯"
    paso == "RESPONSABILIDAD" -> "🧭"
    paso.startsWith("DETALLE_FUNCION:") -> "🛠️"
    paso.startsWith("FORMACION") -> "🎓"
    "HORARIO" in paso || paso == "JORNADA" || paso.startsWith("HORAS_EXTRA") -> "🕒"
    paso.startsWith("SALARIO") || paso in setOf("MONEDA", "PERIODICIDAD", "COMPOSICION_SALARIO") -> "💵"
    paso.startsWith("VIAJES") || paso.startsWith("VISA") -> "🧳"
    paso.startsWith("LICENCIA") || paso.startsWith("VEHICULO") -> "🚗"
    else -> null
}

/**
 * Any unlisted section falls back to 🧳, so this never returns null.
 */
fun emojiSeccionCaptura(seccion: String): String = when (seccion) {
    "Tu organización" -> "🏢"
    "Funciones principales" -> "🛠️"
    "Formación" -> "🎓"
    "Jornada y salario" -> "💵"
    "Objetivo y responsabilidad" -> "🎯"
    else -> "🧳"
}
