/*
 * Offer stage fields are all plain strings, and duracionMeses defaults to "1" rather than a
 * number.
 */
package ai.nordaza.mobile

data class EtapaOferta(
    val duracionMeses: String = "1",
    val hito: String = "",
    val salario: String = ""
)
