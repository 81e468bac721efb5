/*
 * Tears down the video surface when its effect is disposed. Clearing the open flag first makes
 * videoSurfacePermitted reject later requests that check the same flag. Then the held request is
 * denied, background work is interrupted, and the WebView is unhooked and destroyed.
 */
package ai.nordaza.mobile

import android.webkit.PermissionRequest
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoSurfaceDisposer(
  private val openFlag: AtomicBoolean, private val executor: ThreadPoolExecutor,
  private val pendingPermissionState: MutableState<PermissionRequest?>,
  private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
  override fun dispose() {
    openFlag.set(false)
    pendingPermissionState.value?.deny()
    pendingPermissionState.value = null
    executor.shutdownNow()
    webViewState.value?.apply {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(this, "NordazaVideoNative")
      stopLoading(); clearHistory(); removeAllViews(); destroy()
    }
    // Clearing the state keeps later readers from reaching the destroyed WebView.
    webViewState.value = null
  }
}
