package ai.nordaza.mobile

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the candidate photo away from the main thread.
internal suspend fun decodeFotoCandidatoBitmap(photo: FotoCandidato): ImageBitmap? = withContext(Dispatchers.Default) {
    // A null result from decodificarFotoCandidato is returned unchanged to the caller.
    decodificarFotoCandidato(photo)
}
