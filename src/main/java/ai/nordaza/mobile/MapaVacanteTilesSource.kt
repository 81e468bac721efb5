/*
 * Single-method contract that turns a requested Uri into a WebView resource response.
 */
package ai.nordaza.mobile

import android.net.Uri
import android.webkit.WebResourceResponse

fun interface MapaVacanteTilesSource {
    fun cargar(uri: Uri): WebResourceResponse
}
