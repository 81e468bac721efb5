package ai.nordaza.mobile

import android.net.Uri

/**
 * Only camara has a default (false); uri, nombre and tipoMime are required.
 */
data class ArchivoDescripcion(
    val uri: Uri,
    val nombre: String,
    val tipoMime: String,
    val camara: Boolean = false
)
