/*
 * Decodes an image from a content URI into a Compose bitmap of about 300 px per side at most, and
 * returns null on any failure.
 */
package ai.nordaza.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.ui.graphics.asImageBitmap

/** Lee primero las dimensiones y luego decodifica una miniatura de como máximo unos 300 px por lado. */
internal suspend fun cargarMiniatura(context: Context, uri: Uri): androidx.compose.ui.graphics.ImageBitmap? =
  runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { input ->
      BitmapFactory.decodeStream(input, null, bounds)
    }
    // Rejects images larger than 8192 px per side and images whose size could not be read;
    // runCatching turns the throw into null.
    require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192)
    var sample = 1
    // Doubles the sample until both sides fit. For example, a 1200x800 image gives 600x400 at 2,
    // then 300x200 at 4.
    while (bounds.outWidth / sample > 300 || bounds.outHeight / sample > 300) sample *= 2
    var bitmap: android.graphics.Bitmap? = null
    context.contentResolver.openInputStream(uri)?.use { input ->
      bitmap = BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
    bitmap?.asImageBitmap()
  }.getOrNull()
