package ai.nordaza.mobile

/** Foto de perfil seleccionada junto con su origen. */
data class ImagenPerfil(
    val id: String,
    val origen: String,
    val foto: FotoCandidato,
) {
    /**
     * Only 64 lowercase hex digits and the three listed origins are accepted.
     */
    init {
        require(id.matches(Regex("[0-9a-f]{64}")))
        require(origen in setOf("GOOGLE", "FACEBOOK", "PERSONALIZADA"))
        validarFotoPerfil(foto)
    }
}
