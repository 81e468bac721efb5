/*
 * Immutable bundle of narrative, warnings, objective and captured proposals used to build a PDF.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.PropuestaTextoCaptura

data class PropuestaPdf(
    val relato: String,
    val advertencias: List<String>,
    val objetivo: String = "",
    val propuestas: List<PropuestaTextoCaptura> = emptyList(),
    val descripcionSimplificada: Boolean = false,
)
