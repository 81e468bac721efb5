/*
 * Holds offer data whose five fields all default to empty, so PuestoOferta() builds a blank value.
 */
package ai.nordaza.mobile

data class PuestoOferta(
    val nombre: String = "",
    val objetivo: String = "",
    val funciones: List<String> = emptyList(),
    val direccionTrabajo: String = "",
    val jornada: String = ""
)
