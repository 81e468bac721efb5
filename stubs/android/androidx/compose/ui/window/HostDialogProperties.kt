// Stand-in for the Android-only DialogProperties(decorFitsSystemWindows = ...) of
// androidx.compose.ui.window (Compose UI for Android, not served here): the desktop dialog's
// platform insets play that part.
package androidx.compose.ui.window

fun DialogProperties(usePlatformDefaultWidth: Boolean = true, decorFitsSystemWindows: Boolean): DialogProperties =
    DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth, usePlatformInsets = decorFitsSystemWindows)
