package ai.nordaza.mobile

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * A 0-100 index or score as shown to the user, with at most one decimal ("87,5%"); a missing value
 * reads "Sin evaluar".
 */
fun indiceCandidatoVisible(valor: Double?): String =
    valor?.let { DecimalFormat("0.#", DecimalFormatSymbols(Locale.forLanguageTag("es"))).format(it) + "%" }
        ?: "Sin evaluar"
