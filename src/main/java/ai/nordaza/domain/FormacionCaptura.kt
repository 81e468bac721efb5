/*
 * Optional NivelAcademico bounds plus free text; @JvmOverloads lets Java callers omit trailing
 * arguments.
 */
package ai.nordaza.domain

data class FormacionCaptura @JvmOverloads constructor(
    val minimo: NivelAcademico? = null,
    val maximo: NivelAcademico? = null,
    val formacionesAceptables: String = ""
)
