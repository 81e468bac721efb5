// Stand-in for androidx.webkit (AndroidX WebKit, not served here): the web-message listener
// feature, kept per WebView so the host can deliver a page's messages to the app's listener.
package androidx.webkit

import android.net.Uri
import android.webkit.WebView
import java.util.WeakHashMap

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"

    @JvmStatic
    fun isFeatureSupported(feature: String) = feature == WEB_MESSAGE_LISTENER
}

/** A message a page posted to the app. */
class WebMessageCompat(val data: String?)

/** Answers the page that posted a message. */
fun interface JavaScriptReplyProxy {
    fun postMessage(message: String)
}

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy)
    }

    /** Listener, with the origins it accepts, per object name, per WebView. */
    private val listeners = WeakHashMap<WebView, MutableMap<String, Pair<Set<String>, WebMessageListener>>>()

    @JvmStatic
    fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
        synchronized(listeners) { listeners.getOrPut(webView) { HashMap() }[jsObjectName] = allowedOriginRules to listener }
    }

    @JvmStatic
    fun removeWebMessageListener(webView: WebView, jsObjectName: String) {
        synchronized(listeners) { listeners[webView]?.remove(jsObjectName) }
    }

    /** Delivers a message from a page at [sourceOrigin]; it reaches the listener only if the origin is allowed. */
    fun postFromPage(webView: WebView, jsObjectName: String, sourceOrigin: Uri, data: String, isMainFrame: Boolean, reply: JavaScriptReplyProxy): Boolean {
        val (origins, listener) = synchronized(listeners) { listeners[webView]?.get(jsObjectName) } ?: return false
        if (sourceOrigin.toString() !in origins) return false
        listener.onPostMessage(webView, WebMessageCompat(data), sourceOrigin, isMainFrame, reply)
        return true
    }
}
