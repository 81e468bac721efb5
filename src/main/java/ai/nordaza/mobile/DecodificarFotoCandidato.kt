package ai.nordaza.mobile

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Base64

/**
 * Decodes an inline Base64 image; no photo, unreadable Base64 or undecodable bytes give null.
 */
internal fun decodificarFotoCandidato(foto: FotoCandidato?): ImageBitmap? =
    foto?.let {
        runCatching {
            val bytes = Base64.getDecoder().decode(it.base64)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
