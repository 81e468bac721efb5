// Stand-in for androidx.activity.compose (AndroidX Activity Compose), which no registry here
// serves. setContent hosts the composition in a phone-sized ImageComposeScene kept on the
// activity; BackHandler and rememberLauncherForActivityResult go through the activity's own back
// dispatch and activity-result round trips.
package androidx.activity.compose

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Runs the composition's effects on the activity's main looper, like Android's UI dispatcher. */
private object MainLooperDispatcher : CoroutineDispatcher() {
    private val handler = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}

/**
 * The parent argument is ignored, unlike AndroidX, which makes it the parent of the new
 * composition; the content is hosted in a fixed 412 by 915 dp image scene rather than in the
 * activity's window.
 */
fun ComponentActivity.setContent(
    @Suppress("UNUSED_PARAMETER") parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val activity = this
    val density = resources.displayMetrics.density
    val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }
    composeScene?.close()
    composeScene = ImageComposeScene(
        width = (412 * density).toInt(),
        height = (915 * density).toInt(),
        density = Density(density),
        coroutineContext = MainLooperDispatcher,
    ) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalConfiguration provides activity.resources.configuration,
            LocalLifecycleOwner provides activity,
            LocalUriHandler provides uriHandler,
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.addBackCallback(callback)
        onDispose { activity.removeBackCallback(callback) }
    }
}

/** A launcher that a composable registered; its answer reaches the latest onResult. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val delegate: ActivityResultLauncher<I>,
) : ActivityResultLauncher<I>() {
    override fun launch(input: I) = delegate.launch(input)
    /**
     * This stub passes unregister through to the activity, whereas AndroidX's managed launcher
     * throws UnsupportedOperationException because the composition handles registration.
     */
    override fun unregister() = delegate.unregister()
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity, contract) {
        ManagedActivityResultLauncher<I, O>(activity.register(contract) { currentOnResult.value(it) })
    }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}
