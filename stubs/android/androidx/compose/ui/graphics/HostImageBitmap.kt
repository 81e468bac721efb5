// Stand-in for the Android-only androidx.compose.ui.graphics.asImageBitmap (Compose UI for
// Android, not served here): copies an android.graphics.Bitmap's pixels into a Skia image.
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { index, argb ->
        bytes[index * 4] = (argb and 0xff).toByte()
        bytes[index * 4 + 1] = (argb shr 8 and 0xff).toByte()
        bytes[index * 4 + 2] = (argb shr 16 and 0xff).toByte()
        bytes[index * 4 + 3] = (argb ushr 24).toByte()
    }
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return org.jetbrains.skia.Image.makeRaster(info, bytes, width * 4).toComposeImageBitmap()
}
