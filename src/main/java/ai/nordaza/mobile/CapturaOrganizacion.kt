/*
 * Builds the organization summary from a ContextoCaptura: the name, the activity lines and the
 * effective countries joined by commas. Blank entries are dropped, and "Contexto por completar" is
 * returned when nothing is left.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.MonedaPais

internal object CapturaOrganizacion {
    fun resumen(contexto: ContextoCaptura): String {
        // A non-blank actividadObjetivo replaces the three fallback fields. Duplicates compare
        // case-insensitively, with runs of whitespace collapsed, and the first one is kept.
        val actividadesDetalladas = (
            contexto.actividadObjetivo
                ?.takeIf { it.isNotBlank() }
                ?.let { listOf(it) }
                ?: listOf(
                    contexto.actividadPrincipal,
                    contexto.propositoGeneral,
                    contexto.descripcionBreve,
                )
            )
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase().replace(Regex("\\s+"), " ") }
        val datos = listOf(
            contexto.nombreOrganizacion.trim(),
            *actividadesDetalladas.toTypedArray(),
            MonedaPais.paisesEfectivos(contexto).joinToString(", "),
        ).filter(String::isNotBlank)
        return datos.joinToString("\n").ifBlank { "Contexto por completar" }
    }
}
