/*
 * One label and value row; a null label means the value is shown alone.
 */
package ai.nordaza.application

data class PuestoMaestroField(
    val etiqueta: String?,
    val valor: String,
)
