package ai.nordaza.mobile

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Only camara has a default (false); uri, nombre and tipoMime are required.
 */
data class ArchivoDescripcion(
    val uri: Uri,
    val nombre: String,
    val tipoMime: String,
    val camara: Boolean = false
)

/**
 * Toma el nombre visible que da el proveedor del archivo y resuelve su tipo con
 * ImportacionDocumento.tipo; un formato no admitido falla con document_format_unsupported.
 */
internal fun archivoDescripcion(context: Context, uri: Uri, camara: Boolean = false): ArchivoDescripcion {
    val nombre = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment
        ?: throw IllegalArgumentException("document_invalid")
    return ArchivoDescripcion(uri, nombre, ImportacionDocumento.tipo(nombre, context.contentResolver.getType(uri)), camara)
}
