/*
 * Carries one notice with its read flag and destinations.
 */
package ai.nordaza.mobile

data class AvisoNordaza(
    val id: String,
    val tipo: String,
    val titulo: String,
    val texto: String,
    val fecha: String,
    val leida: Boolean,
    val destinos: List<DestinoAviso>
)
