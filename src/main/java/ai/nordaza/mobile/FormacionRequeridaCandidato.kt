/*
 * Groups three nullable text fields, so any of minimo, maximo or formacionesAceptables may be
 * absent.
 */
package ai.nordaza.mobile

data class FormacionRequeridaCandidato(
    val minimo: String?,
    val maximo: String?,
    val formacionesAceptables: String?
)
