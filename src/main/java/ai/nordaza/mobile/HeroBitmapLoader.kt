/*
 * Loads a Bitmap from a URL and may throw IO or URI-syntax errors; a lambda can implement it.
 */
package ai.nordaza.mobile

import android.graphics.Bitmap
import java.io.IOException
import java.net.URISyntaxException

fun interface HeroBitmapLoader { @Throws(IOException::class, URISyntaxException::class) fun load(url: String): Bitmap }
