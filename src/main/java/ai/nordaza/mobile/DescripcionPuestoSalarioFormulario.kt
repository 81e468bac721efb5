/*
 * Formats, parses and validates the two ends of a salary range entered in a form. confirmar parses
 * typed text, rounds it to two decimals and checks it against the other end with
 * causaRangoSalario. textoVisible shows the stored value, or the unparseable text that confirmar
 * kept. candidato builds the final range only when both ends, currency and periodicity are set and
 * the range is valid.
 */
package ai.nordaza.mobile

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.util.Locale

internal object DescripcionPuestoSalarioFormulario {
    fun formatear(valor: BigDecimal, moneda: MonedaSociodemografica, locale: Locale): String {
        // Rounding to scale 2 means the split always yields exactly two parts, so partes[1] always
        // has two digits; for example, 1234.5 becomes "1234.50".
        val partes = valor.setScale(2, RoundingMode.HALF_UP).toPlainString().split('.')
        val entero = partes[0]
        val negativo = entero.startsWith('-')
        val digitosEntero = entero.removePrefix("-")
        val simbolos = DecimalFormatSymbols.getInstance(locale)
        // The digits are reversed before chunking so that groups of three start from the right:
        // "1234567" becomes "1,234,567" with a comma grouping separator.
        val enteroAgrupado = digitosEntero
            .reversed()
            .chunked(3)
            .joinToString(simbolos.groupingSeparator.toString())
            .reversed()
        return moneda.simbolo + " " + (if (negativo) "-" else "") + enteroAgrupado + simbolos.decimalSeparator + partes[1]
    }

    fun textoVisible(
        salario: SalarioFormularioState,
        extremo: RangoFormularioExtremo,
        moneda: MonedaSociodemografica?,
        locale: Locale,
    ): String? {
        val campo = salario.campo(extremo)
        // Without a currency the value is shown rounded but ungrouped; a null value falls back to
        // the raw text that was rejected.
        return campo.valor?.let { valor -> moneda?.let { formatear(valor, it, locale) } ?: valor.setScale(2, RoundingMode.HALF_UP).toPlainString() }
            ?: campo.textoIncompleto
    }

    fun confirmar(
        ultimoValido: SalarioFormularioState,
        extremo: RangoFormularioExtremo,
        escrito: String,
    ): SalarioFormularioResultado {
        // Unparseable input is stored as raw text in that end so it stays visible, and the result
        // is marked not accepted.
        val valor = escrito.trim().toBigDecimalOrNull()
            ?: return SalarioFormularioResultado(
                salario = ultimoValido.reemplazar(extremo, CampoSalarioFormulario(textoIncompleto = escrito)),
                aceptado = false,
            )
        val candidato = ultimoValido.reemplazar(
            extremo,
            CampoSalarioFormulario(valor = valor.setScale(2, RoundingMode.HALF_UP)),
        )
        val minimo = candidato.minimo.valor
        val maximo = candidato.maximo.valor
        val causa = when {
            valor < BigDecimal.ZERO -> "salary_negative"
            minimo != null && maximo != null -> DescripcionPuestoSociodemografiaReglas.causaRangoSalario(minimo, maximo)
            else -> null
        }
        return if (causa == null) {
            SalarioFormularioResultado(candidato, aceptado = true)
        } else {
            // On rejection the previous valid state is returned unchanged, so the new entry is
            // dropped.
            SalarioFormularioResultado(ultimoValido, aceptado = false, rechazo = causa)
        }
    }

    fun candidato(
        salario: SalarioFormularioState,
        moneda: MonedaSociodemografica?,
        periodicidad: PeriodicidadSociodemografica?,
    ): SalarioFormularioCandidato? {
        val minimo = salario.minimo.valor ?: return null
        val maximo = salario.maximo.valor ?: return null
        return SalarioFormularioCandidato(
            minimo = minimo,
            maximo = maximo,
            moneda = moneda ?: return null,
            periodicidad = periodicidad ?: return null,
        ).takeIf {
            DescripcionPuestoSociodemografiaReglas.causaRangoSalario(minimo, maximo) == null
        }
    }
}
