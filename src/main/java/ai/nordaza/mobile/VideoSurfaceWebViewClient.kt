/*
 * Controls what the video WebView loads and how failures reach the user. An optional fixture
 * responder can answer requests, and top-level navigation outside the invitation's video portal is
 * blocked. Load failures write a Spanish message to errorState.
 */
package ai.nordaza.mobile

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class VideoSurfaceWebViewClient(
  private val fixtureResponse: ((WebResourceRequest) -> WebResourceResponse?)?,
  private val binding: VideoBinding,
  private val errorState: MutableState<String?>,
  private val terminalState: MutableState<Boolean>,
) : WebViewClient() {
  /**
   * With no fixture, or when the fixture returns null, WebView loads the request normally.
   */
  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
    fixtureResponse?.invoke(request)
  // Main-frame navigation is only allowed within the invitation's video portal.
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
    request.isForMainFrame && !portalVideoPermitido(request.url.toString(), binding.invitacion)
  override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, sslError: SslError) {
    // The certificate error is never bypassed, and setting terminalState ends the session.
    handler.cancel()
    errorState.value = "No pudimos verificar la conexión segura de la videollamada."
    terminalState.value = true
  }
  override fun onReceivedError(view: WebView, request: WebResourceRequest, failure: WebResourceError) {
    // Subresource failures are ignored. Unlike SSL errors, a main-frame failure does not set
    // terminalState.
    if (request.isForMainFrame) errorState.value = "No pudimos cargar la sala. Revisa tu conexión y vuelve a entrar."
  }
}
