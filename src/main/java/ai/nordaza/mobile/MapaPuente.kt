/*
 * Passes map taps and map error status from WebView JavaScript to the two Kotlin callbacks.
 */
package ai.nordaza.mobile

import android.webkit.JavascriptInterface

internal class MapaPuente(
    private val point: (Double, Double) -> Unit,
    private val status: (Boolean) -> Unit
) {
    @JavascriptInterface
    fun seleccionar(latitud: Double, longitud: Double) {
        // Drops non-finite or out-of-range coordinates without calling point.
        if (!latitud.isFinite() || !longitud.isFinite() || latitud !in -90.0..90.0 || longitud !in -180.0..180.0) return
        point(latitud, longitud)
    }

    @JavascriptInterface
    fun estado(error: Boolean) = status(error)
}
