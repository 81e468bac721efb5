// Stand-in for the Android-only resource readers of androidx.compose.ui.res (Compose UI for
// Android, not served here): they read the activity's aapt-built resources.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun colorResource(id: Int): Color {
    val context = LocalContext.current
    return Color(context.resources.getColor(id, context.theme))
}

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
