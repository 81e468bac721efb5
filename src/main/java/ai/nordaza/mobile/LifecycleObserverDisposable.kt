/*
 * Undoes an observer registration when a Compose DisposableEffect leaves; a null lifecycle makes
 * disposal do nothing.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
