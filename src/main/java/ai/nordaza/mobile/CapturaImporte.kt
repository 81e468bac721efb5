/*
 * Keeps a typed amount in a Compose text field as digits only. editar regroups the digits with the
 * locale's integer format and moves the cursor to match, while valor and mostrar parse and display
 * the BigDecimal.
 */
package ai.nordaza.mobile

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

internal object CapturaImporte {
    const val MAX_DIGITOS = 18

    // Keeps only decimal digits, normalized to ASCII '0'..'9'.
    fun digitos(text: String): String = buildString {
        // Digits from any script are accepted and rewritten as ASCII, so the BigDecimal and
        // BigInteger parsing that follows sees plain digits.
        text.forEach { caracter ->
            caracter.digitToIntOrNull()?.let { append('0' + it) }
        }
    }

    fun valor(text: String): BigDecimal? = digitos(text).takeIf { it.isNotEmpty() }?.toBigDecimal()

    /**
     * 12.50 strips to 12.5 with scale 1, so it is true; 12.00 strips to 12 and is false.
     */
    fun historicoDecimal(value: BigDecimal?): Boolean = value != null && value.stripTrailingZeros().scale() > 0

    fun mostrar(value: BigDecimal?, locale: Locale): String = value?.let {
        NumberFormat.getNumberInstance(locale).apply {
            isGroupingUsed = true
            maximumFractionDigits = it.scale().coerceAtLeast(0)
            // A true fraction keeps its full scale, so 12.50 shows as 12.50, while 12.00 shows as
            // 12.
            minimumFractionDigits = if (historicoDecimal(it)) it.scale().coerceAtLeast(0) else 0
        }.format(it)
    }.orEmpty()

    fun editar(previous: TextFieldValue, next: TextFieldValue, locale: Locale): TextFieldValue {
        if (next.text == previous.text) return next
        val numero = digitos(next.text)
        // Past the limit the whole edit is dropped, both text and cursor.
        if (numero.length > MAX_DIGITOS) return previous
        val teclados = NumberFormat.getIntegerInstance(locale)
        val agrupado = if (numero.isEmpty()) "" else teclados.format(BigInteger(numero))
        return TextFieldValue(
            text = agrupado,
            selection = TextRange(
                start = cursorImporteDesdeRaw(next, agrupado, next.selection.start),
                end = cursorImporteDesdeRaw(next, agrupado, next.selection.end),
            ),
        )
    }

    // Places the cursor after the same number of digits in the grouped text as before it in the raw text.
    private fun cursorImporteDesdeRaw(raw: TextFieldValue, agrupado: String, cursorRaw: Int): Int {
        // In en-US, raw "12345" with the cursor at 3 counts three digits, and in "12,345" the
        // third digit sits at index 3, so the cursor becomes 4.
        val digitosHastaCursor = digitos(raw.text.take(cursorRaw.coerceIn(0, raw.text.length))).length
        if (digitosHastaCursor == 0) return 0
        var contados = 0
        agrupado.forEachIndexed { index, caracter ->
            if (caracter.isDigit()) {
                contados += 1
                if (contados == digitosHastaCursor) return index + 1
            }
        }
        return agrupado.length
    }
}
