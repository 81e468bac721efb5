package ai.nordaza.mobile

/**
 * Perfil de la empresa que ofrece el empleo (datos de la empresa + su representante).
 */
data class EmpleadorOferta(
    val razonSocial: String = "",
    val identificacionTributaria: String = "",
    val direccion: String = "",
    val representanteNombre: String = "",
    val representanteIdentificacion: String = "",
    val representanteCargo: String = ""
)
