/*
 * Turns free-text country names or codes into ISO 4217 currency codes. A lazily built table maps
 * normalized ISO2 codes, ISO3 codes and Spanish and English country names to ISO2 codes. paraPais
 * normalizes its input, looks it up in that table and asks java.util.Currency for the code.
 * opciones chains paisesEfectivos and paraPaises to turn a capture context into a list of distinct
 * currencies.
 */
package ai.nordaza.domain

import java.text.Normalizer
import java.util.Currency
import java.util.Locale

object MonedaPais {
    /**
     * The table is built on the first lookup, and a later put replaces an earlier entry with the
     * same key.
     */
    private val paises: Map<String, String> by lazy {
        buildMap {
            for (iso in Locale.getISOCountries()) {
                val locale = Locale("", iso)
                put(iso.normalizar(), iso)
                put(locale.isO3Country.normalizar(), iso)
                listOf(Locale("es"), Locale.ENGLISH).forEach { idioma ->
                    put(locale.getDisplayCountry(idioma).normalizar(), iso)
                }
            }
            // Manual aliases, for example "EE.UU." normalizes to "ee uu".
            put("eeuu", "US")
            put("ee uu", "US")
            put("estados unidos de america", "US")
            put("republica dominicana", "DO")
            put("mexico", "MX")
        }
    }

    /**
     * Uses the paises list, and only when it is empty falls back to the single pais, which is
     * skipped if null or blank.
     */
    fun paisesEfectivos(contexto: ContextoCaptura): List<String> =
        contexto.paises.ifEmpty { listOfNotNull(contexto.pais?.ifBlank { null }) }.distinct()

    fun paraPaises(paises: List<String>): List<String> =
        paises.mapNotNull(::paraPais).distinct()

    fun opciones(contexto: ContextoCaptura): List<String> =
        paraPaises(paisesEfectivos(contexto))

    /**
     * Removes accent marks after NFD decomposition, lowercases the text and turns each run of
     * other characters into one space, so " México " becomes "mexico".
     */
    private fun String.normalizar(): String =
        Normalizer.normalize(trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    fun paraPais(pais: String?): String? {
        if (pais == null) return null
        val iso = paises[pais.normalizar()] ?: return null
        // El Salvador uses the US dollar
        if (iso == "SV") return "USD"
        // A country with no currency, or one that makes getInstance throw, yields null, and
        // paraPaises drops it.
        return runCatching { Currency.getInstance(Locale("", iso))?.currencyCode }.getOrNull()
    }
}
