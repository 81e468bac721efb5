/*
 * Immutable interview step record; campo and capacidadId default to null when omitted.
 */
package ai.nordaza.mobile

data class PasoEntrevista(
    val id: String,
    val tipo: String,
    val titulo: String,
    val campo: String? = null,
    val capacidadId: String? = null,
)
