// Part of the host that stands in for the phone: the image decoder reports the MIME type of what it
// decodes from bytes, as a phone's does (Robolectric's legacy graphics sets it only for streams, and
// its native graphics has no Linux Arm build). Registered for every host in robolectric.properties.
package standin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * Robolectric's BitmapFactory with the MIME type a phone reports when it decodes bytes (Robolectric
 * sets outMimeType only when it decodes a stream).
 */
@Implements(BitmapFactory::class)
class BitmapFactoryConTipo {
    companion object {
        @JvmStatic
        @Implementation
        fun decodeStream(input: InputStream?, padding: Rect?, options: BitmapFactory.Options?): Bitmap? =
            ShadowBitmapFactory::class.java
                .getDeclaredMethod("decodeStream", InputStream::class.java, Rect::class.java, BitmapFactory.Options::class.java)
                .apply { isAccessible = true }.invoke(null, input, padding, options) as Bitmap?

        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int, options: BitmapFactory.Options?): Bitmap? =
            decodeStream(ByteArrayInputStream(data, offset, length), null, options)
    }
}
