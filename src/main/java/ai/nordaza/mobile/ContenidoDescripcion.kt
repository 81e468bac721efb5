package ai.nordaza.mobile

import android.content.Context
import java.util.Base64

/**
 * Content travels as Base64 text alongside its name and MIME type.
 */
data class ContenidoDescripcion(
    val nombre: String,
    val tipoMime: String,
    val contenidoBase64: String
)

/**
 * A PDF is read through ImportarPdfLector, which also checks its signature, pages and password;
 * any other file is read as it is.
 */
internal fun leerContenidoDescripcion(context: Context, archivo: ArchivoDescripcion): ContenidoDescripcion {
    val bytes = if (archivo.tipoMime == "application/pdf") {
        ImportarPdfLector.leer(context, archivo.uri)
    } else {
        context.contentResolver.openInputStream(archivo.uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("document_unreadable")
    }
    return ContenidoDescripcion(archivo.nombre, archivo.tipoMime, Base64.getEncoder().encodeToString(bytes))
}
