/*
 * Holds a job title that can be flagged read-only.
 */
package ai.nordaza.mobile

data class DescripcionPuestoNombre(
    val valor: String,
    val soloLectura: Boolean = false,
)
