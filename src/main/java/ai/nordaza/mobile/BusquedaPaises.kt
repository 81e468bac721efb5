/*
 * Matches countries while ignoring accents and case, and toggles them in a selection where any
 * addition beyond 64 entries is dropped.
 */
package ai.nordaza.mobile

import java.text.Normalizer

object BusquedaPaises {

    /**
     * NFD splits accents off as marks, so "Perú" becomes "peru".
     */
    fun clave(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .trim()

    fun opciones(query: String, catalogo: List<String>): List<String> {
        // A blank query gives an empty key, which matches every entry.
        val criterio = clave(query)
        return catalogo.filter { clave(it).contains(criterio) }
    }

    fun alternar(selected: List<String>, country: String): List<String> =
        if (country in selected) {
            selected - country
        } else {
            (selected + country).take(64)
        }
}
