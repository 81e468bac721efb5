// Stand-in for the Android-only androidx.compose.ui.text.font.Font(resId, weight) (Compose UI for
// Android, not served here): reads the font resource of the running application.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal): Font {
    val resources = ActivityThread.currentApplication().resources
    val bytes = resources.openRawResource(resId).use { it.readBytes() }
    return androidx.compose.ui.text.platform.Font("res-$resId", bytes, weight)
}
