/*
 * Screen state: load and save flags, the gallery, and a message or error.
 */
package ai.nordaza.mobile

data class FotoPerfilEstado(
    val cargando: Boolean = false,
    val guardando: Boolean = false,
    val galeria: GaleriaPerfil? = null,
    val mensaje: String? = null,
    val error: String? = null
)
