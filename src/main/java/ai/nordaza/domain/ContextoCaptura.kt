/*
 * Immutable bundle of organization and activity details; every property has a default, so
 * @JvmOverloads lets Java callers omit trailing arguments.
 */
package ai.nordaza.domain

data class ContextoCaptura @JvmOverloads constructor(
    val nombreOrganizacion: String = "",
    val actividadPrincipal: String = "",
    val descripcionBreve: String = "",
    val propositoGeneral: String = "",
    val pais: String? = null,
    val paises: List<String> = emptyList(),
    val actividadObjetivo: String? = null
)
