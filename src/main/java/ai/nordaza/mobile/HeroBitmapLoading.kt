/*
 * Runs a hero bitmap load and turns any thrown exception into a failed Result.
 */
package ai.nordaza.mobile

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadHeroBitmap(
    loader: HeroBitmapLoader,
    url: String
): Result<Bitmap> {
    return runCatching { loader.load(url) }
}
