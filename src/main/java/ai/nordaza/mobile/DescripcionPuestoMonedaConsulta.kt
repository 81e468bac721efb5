/*
 * Filters a currency catalogue by a search text, ignoring case, surrounding spaces and diacritical
 * marks. It ranks each match as an exact, prefix or substring hit on the code or the name, and
 * keeps catalogue order within each rank.
 */
package ai.nordaza.mobile

import java.text.Normalizer
import java.util.Locale

object DescripcionPuestoMonedaConsulta {
    fun <T : MonedaBuscable> filtrar(catalogo: List<T>, consulta: String): List<T> {
        val buscado = normalizar(consulta)
        // A blank or whitespace-only query returns the whole catalogue unchanged.
        if (buscado.isEmpty()) return catalogo

        return catalogo
            .mapIndexedNotNull { indice, moneda ->
                relevancia(moneda, buscado)?.let { Triple(moneda, it, indice) }
            }
            .sortedWith(compareBy({ it.second }, { it.third }))
            .map { it.first }
    }

    /**
     * The lowest enum constant wins, so the best hit on code or name counts; null drops the item.
     */
    private fun relevancia(moneda: MonedaBuscable, buscado: String): Relevancia? = listOf(moneda.codigo, moneda.nombre)
        .map(::normalizar)
        .mapNotNull { texto ->
            when {
                texto == buscado -> Relevancia.EXACTA
                texto.startsWith(buscado) -> Relevancia.PRINCIPIO
                texto.contains(buscado) -> Relevancia.CONTENIDO
                else -> null
            }
        }
        .minOrNull()

    private fun normalizar(texto: String): String = Normalizer.normalize(texto.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

    private enum class Relevancia {
        EXACTA,
        PRINCIPIO,
        CONTENIDO,
    }
}
