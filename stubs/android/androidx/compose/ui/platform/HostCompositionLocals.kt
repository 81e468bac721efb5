// Stand-in for the Android-only composition locals of androidx.compose.ui.platform (Compose UI
// for Android, not served here): setContent provides the activity and its configuration.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext has no value outside setContent") }

val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("LocalConfiguration has no value outside setContent") }
