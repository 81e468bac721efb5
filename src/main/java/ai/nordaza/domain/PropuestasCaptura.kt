/*
 * Groups captured proposals and ambiguities for one puesto.
 */
package ai.nordaza.domain

data class PropuestasCaptura @JvmOverloads constructor(
    val puestoId: String = "",
    val organizacionId: String = "",
    val revisionBase: Long = 0L,
    val relato: String = "",
    val propuestas: List<PropuestaTextoCaptura> = emptyList(),
    val ambiguedades: List<String> = emptyList(),
)
