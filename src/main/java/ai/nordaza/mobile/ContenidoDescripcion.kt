package ai.nordaza.mobile

/**
 * Content travels as Base64 text alongside its name and MIME type.
 */
data class ContenidoDescripcion(
    val nombre: String,
    val tipoMime: String,
    val contenidoBase64: String
)
