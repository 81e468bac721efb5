/*
 * Holds transport budget and conditions as text, both defaulting to empty strings.
 */
package ai.nordaza.mobile

data class TransporteOferta(
    val presupuestoMensual: String = "",
    val condiciones: String = "",
)
