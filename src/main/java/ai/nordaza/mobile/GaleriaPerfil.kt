/*
 * Holds a profile gallery whose constructor rejects inconsistent state: at most 12 images, 10 of
 * them PERSONALIZADA, unique ids, a known origen, and for any origen other than NINGUNA a foto
 * matching a gallery image.
 */
package ai.nordaza.mobile

data class GaleriaPerfil(val version: Long, val origen: String, val foto: FotoCandidato?, val fotoId: String?, val imagenes: List<ImagenPerfil>) {
    init {
        require(version >= 0 && imagenes.size <= 12 && imagenes.count { it.origen == "PERSONALIZADA" } <= 10 && imagenes.map { it.id }.toSet().size == imagenes.size)
        require(origen in setOf("GOOGLE", "FACEBOOK", "PERSONALIZADA", "NINGUNA"))
        if (origen == "NINGUNA") require(fotoId == null && foto == null) else {
            validarFotoPerfil(requireNotNull(foto)); require(imagenes.any { it.id == fotoId && it.origen == origen && it.foto == foto })
        }
    }
    /**
     * Uses the same limits as init, so an upload allowed here keeps those counts within bounds.
     */
    val puedeSubir: Boolean get() = imagenes.count { it.origen == "PERSONALIZADA" } < 10 && imagenes.size < 12
    fun seleccion(id: String): ImagenPerfil = imagenes.single { it.id == id }
}
