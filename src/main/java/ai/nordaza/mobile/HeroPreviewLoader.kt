/*
 * Downloads preview images by URL, decodes them at reduced size and keeps the results in a shared
 * in-memory LRU cache keyed by the requested URL. load checks the cache first, then follows
 * redirects by hand and validates each hop. It reads the body under a byte cap and reads the
 * dimensions before the full decode. Only successful decodes are cached.
 */
package ai.nordaza.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

// Descarga y cachea las miniaturas de preview; solo https, hasta 3 redirecciones y 5 MB por imagen.
object HeroPreviewLoader : HeroBitmapLoader {
    private const val maxBytes = 5 * 1024 * 1024
    /**
     * The budget is counted in bitmap allocation bytes, so a few large bitmaps can evict every
     * older entry.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    @Throws(IOException::class, URISyntaxException::class)
    override fun load(url: String): Bitmap {
        // The key is the original URL, so a URL that redirected still hits the cache on later
        // calls.
        cache.get(url)?.let { return it }
        var currentUrl = url
        // Passes 0–3 allow the first request plus three redirects, and a redirect seen on pass 3
        // throws from require.
        repeat(4) { redirects ->
            val uri = URI(currentUrl)
            // Each hop is checked again, so a redirect to plain http or to a URL with credentials
            // is rejected.
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null) {
                "hero_preview_url_invalid"
            }
            val request = uri.toURL().openConnection() as HttpURLConnection
            try {
                request.connectTimeout = 15000
                request.readTimeout = 15000
                request.instanceFollowRedirects = false
                if (request.responseCode in 300..399) {
                    require(redirects < 3)
                    val location = request.getHeaderField("Location")
                        ?: throw IllegalArgumentException("Required value was null.")
                    // A relative Location is resolved against the URI of the current hop.
                    val redirect = uri.resolve(location)
                    currentUrl = redirect.toString()
                    return@repeat
                }
                // An unknown length (-1) passes this check, so readBytesBounded enforces the cap
                // while reading.
                require(request.responseCode == HttpURLConnection.HTTP_OK && request.contentLengthLong <= maxBytes)
                val data = request.inputStream.use { input ->
                    input.readBytesBounded(maxBytes)
                }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This decodes only the bounds and allocates no pixels; if the data does not
                // decode, outWidth stays non-positive and the require fails.
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000)
                var sampleSize = 1
                // The sample size doubles until both sides are at most 1200 pixels; for 5000×3000
                // it goes 1, 2, 4, 8, which gives 625×375.
                while (bounds.outWidth / sampleSize > 1_200 || bounds.outHeight / sampleSize > 1_200) {
                    sampleSize *= 2
                }
                val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                return BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    ?.also { cache.put(url, it) }
                    ?: throw IllegalArgumentException("Required value was null.")
            } finally {
                request.disconnect()
            }
        }
        error("hero_preview_redirect_invalid")
    }

    @Throws(IOException::class)
    private fun InputStream.readBytesBounded(max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The check runs before writing, so the buffer never grows past max.
            require(output.size() + read <= max)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
