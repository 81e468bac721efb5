/*
 * Screens WebView permission requests for the video surface. A request that passes
 * videoSurfacePermitted is held in pendingPermissionState, and any other request is denied at
 * once. Only one request is held at a time, so a permitted request that arrives while another is
 * pending is also denied.
 */
package ai.nordaza.mobile

import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

internal class VideoSurfaceChromeClient(
  private val openFlag: AtomicBoolean, private val activa: () -> Boolean, private val binding: VideoBinding,
  private val webViewState: MutableState<WebView?>, private val dailyOriginState: MutableState<String?>,
  private val pendingPermissionState: MutableState<PermissionRequest?>,
) : WebChromeClient() {
  /**
   * Returning true marks every console message as handled, so none reaches the default WebView
   * logging.
   */
  override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
  override fun onPermissionRequest(request: PermissionRequest) {
    if (videoSurfacePermitted(openFlag, activa, binding, webViewState, dailyOriginState, request) && pendingPermissionState.value == null) pendingPermissionState.value = request
    else request.deny()
  }
  override fun onPermissionRequestCanceled(request: PermissionRequest) {
    // The identity check clears the held request only when this same request is the one being
    // cancelled; a different pending request stays in place.
    if (pendingPermissionState.value === request) pendingPermissionState.value = null
  }
}

/**
 * A web permission request is accepted only while the surface is open and active, and only when
 * its origin and resources are allowed for this invitation.
 */
internal fun videoSurfacePermitted(
  openFlag: AtomicBoolean,
  activa: () -> Boolean,
  binding: VideoBinding,
  webViewState: MutableState<WebView?>,
  dailyOriginState: MutableState<String?>,
  request: PermissionRequest,
): Boolean = openFlag.get() && activa() && recursosVideoPermitidos(
  request.origin.toString(), webViewState.value?.url,
  binding.invitacion, dailyOriginState.value, request.resources.toSet()
)
