/*
 * A value record of an application id, a selection flag and a numeric version.
 */
package ai.nordaza.mobile

data class ConfirmacionEntrevista(
    val aplicacionId: String,
    val seleccionado: Boolean,
    val version: Long,
)
