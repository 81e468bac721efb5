/*
 * Shows a Leaflet map in a Compose-hosted WebView, centred on a city or a saved location, and
 * passes tapped points back to the caller. The composable builds a self-contained HTML page from
 * the bundled Leaflet assets and loads it under a fixed HTTPS URL, which its own interceptor
 * answers. Only GET requests for OSM tile paths get through, served by the optional tile source or
 * otherwise by the network, and every other request gets a 403. The page reports its state and
 * clicks through the MetroMapa bridge. Retrying, or changing city, location or interactivity,
 * rebuilds both the page and the WebView.
 */
package ai.nordaza.mobile

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Never fetched: shouldInterceptRequest matches this exact string on the main-frame GET and
 * returns the generated HTML, so it only acts as the page's origin.
 */
private const val MAPA_DOCUMENT_URL = "https://app.mapa-vacantes.example/mapa/"

/** Fuente opcional de tiles; si es null, los tiles de OSM se piden a la red. */
val LocalMapaVacanteTilesSource = staticCompositionLocalOf<MapaVacanteTilesSource?> { null }

/**
 * Muestra un mapa Leaflet con tiles de OpenStreetMap en un WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MapaOsmVacante(ciudad: CiudadVacante, inicial: UbicacionVacante? = null, interactivo: Boolean = true, onPoint: (Double, Double) -> Unit) {
    val context = LocalContext.current
    // The bridge lambda is captured once in factory, so reading through this state lets a new
    // onPoint take effect without recreating the WebView.
    val currentOnPoint = rememberUpdatedState(onPoint)
    val tilesSource = LocalMapaVacanteTilesSource.current
    var failed by remember { mutableStateOf(false) }
    // Only bumped by the retry button, to change the key below and force a fresh WebView.
    var retry by remember { mutableIntStateOf(0) }
    // The assets are re-read only when one of these three inputs changes, and a missing asset
    // throws here during composition.
    val html = remember(ciudad, inicial, interactivo) {
        val js = context.assets.open("mapa/leaflet.js").bufferedReader().use { it.readText() }
        val css = context.assets.open("mapa/leaflet.css").bufferedReader().use { it.readText() }
        mapaHtml(ciudad, inicial, js, css, interactivo)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clearing failed along with the bump hides the message while the new WebView loads, until
        // a fresh error is reported.
        if (failed) { Text("No se pudo cargar el mapa. Comprueba tu conexión y vuelve a intentarlo."); TextButton(onClick = { retry++; failed = false }) { Text("Reintentar") } }
        // Recrea el WebView al cambiar los datos o al reintentar.
        key(ciudad, inicial, interactivo, retry) {
            AndroidView(modifier = Modifier.weight(1f).fillMaxWidth().testTag("vacante-leaflet-webview"), factory = { ctx -> WebView(ctx).apply {
            settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT; settings.userAgentString += " AppVacantes/996 (+https://app-vacantes.example)"; settings.setSupportMultipleWindows(false)
            // Bridge calls arrive off the UI thread, so both callbacks post their state writes
            // onto the view.
            addJavascriptInterface(MapaPuente({ lat, lon -> post { currentOnPoint.value(lat, lon) } }, { v -> post { failed = v } }), "MetroMapa")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean { val u = request.url; if (u.scheme == "https" && u.host == "www.openstreetmap.org") runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, u)) }; return true }
                // Sirve el HTML local como documento; solo deja pasar tiles de OSM y bloquea lo demás.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val u = request.url
                    // Only an exact match is served, so a query string on this URL falls through
                    // to the 403. no-store keeps the WebView from caching the page.
                    if (request.isForMainFrame && request.method == "GET" && u.toString() == MAPA_DOCUMENT_URL) return WebResourceResponse("text/html", "UTF-8", 200, "OK", mapOf("Cache-Control" to "no-store"), html.byteInputStream(Charsets.UTF_8))
                    // The zoom must have one or two digits, so /15/16384/10890.png passes and
                    // /123/1/1.png is blocked. When the source is absent or returns null, the
                    // WebView fetches the tile itself.
                    if (u.scheme == "https" && u.host == "tile.openstreetmap.org" && request.method == "GET" && Regex("/\\d{1,2}/\\d+/\\d+\\.png").matches(u.path.orEmpty())) return tilesSource?.cargar(u)
                    return WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArray(0).inputStream())
                }
                // Tile failures are reported by the page's tileerror handler instead.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: android.webkit.WebResourceError) { if (request.isForMainFrame) this@apply.post { failed = true } }
            }
            loadUrl(MAPA_DOCUMENT_URL)
            // While a gesture is in progress, the parent is asked not to intercept touches, so
            // dragging the map does not scroll an enclosing container. Returning false still lets
            // the WebView handle the event.
            if (interactivo) setOnTouchListener { _, e -> parent?.requestDisallowInterceptTouchEvent(e.actionMasked != android.view.MotionEvent.ACTION_UP && e.actionMasked != android.view.MotionEvent.ACTION_CANCEL); false }
        } }, onRelease = { it.removeJavascriptInterface("MetroMapa"); it.stopLoading(); it.destroy() })
        }
    }
}

private fun mapaHtml(ciudad: CiudadVacante, previa: UbicacionVacante?, js: String, css: String, interactivo: Boolean): String {
    // The city coordinates are written raw into the script, so NaN or infinity would break the
    // JavaScript. This throws IllegalArgumentException instead.
    require(ciudad.latitud.isFinite() && ciudad.longitud.isFinite())
    // A saved location takes precedence over the city centre.
    val lat = previa?.latitud ?: ciudad.latitud; val lon = previa?.longitud ?: ciudad.longitud
    // The zoom is 13 for a city and 17 for a saved location, which also gets a pin. The
    // interactivo flag prints as true or false into each Leaflet interaction option. Clicks are
    // ignored until a tile loads, and tileerror calls estado(true) only before the first load.
    return """<!doctype html><html lang="es"><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
        <meta name="referrer" content="strict-origin-when-cross-origin"><style>$css
        html,body{margin:0;overflow:hidden} #map{position:fixed;inset:0} .metro-pin{background:#F19301;border:3px solid white;width:22px;height:22px;border-radius:50% 50% 50% 0;transform:rotate(-45deg);box-shadow:0 2px 5px #333}
        .leaflet-control-attribution{font-size:11px!important}.leaflet-control-zoom a{width:40px!important;height:40px!important;line-height:40px!important}
        </style></head><body><div id="map"></div><script>$js</script><script>
        var map=L.map('map',{attributionControl:true,zoomControl:$interactivo,dragging:$interactivo,touchZoom:$interactivo,
            scrollWheelZoom:$interactivo,doubleClickZoom:$interactivo,boxZoom:$interactivo,keyboard:$interactivo}).setView([$lat,$lon],${if (previa == null) "13" else "17"});
        var loaded=false,marker=null;
        var tiles=L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,keepBuffer:0,updateWhenIdle:true,
            attribution:'&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a> contributors'}).addTo(map);
        tiles.on('tileload',function(){loaded=true;MetroMapa.estado(false)});
        tiles.on('tileerror',function(){if(!loaded)MetroMapa.estado(true)});
        function pin(lat,lon){if(marker)map.removeLayer(marker);marker=L.marker([lat,lon],{icon:L.divIcon({className:'',html:'<div class="metro-pin"></div>',iconSize:[28,28],iconAnchor:[14,28]})}).addTo(map);}
        ${if (previa == null) "" else "pin($lat,$lon);"}
        ${if (interactivo) "map.on('click',function(e){if(!loaded)return;pin(e.latlng.lat,e.latlng.lng);MetroMapa.seleccionar(e.latlng.lat,e.latlng.lng)});" else ""}
        </script></body></html>""".trimIndent()
}
