/*
 * Describes where a notice leads; only procesoId is required, and all other fields are optional.
 */
package ai.nordaza.mobile

data class DestinoAviso(
    val organizacionId: String? = null,
    val procesoId: String,
    val vista: String? = null,
    val rol: String? = null,
    val aplicacionId: String? = null,
    val enlaceReunion: String? = null,
)
