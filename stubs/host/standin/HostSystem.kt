// The host's part of Android's system dialogs and of the app's WebViews: it answers an open date or
// time picker as a finger on OK would, lists the open dialogs, and plays the pages in the app's live
// WebViews (which this host does not run): a tap on the vacancy map reaches the app's JavaScript
// interface from a background thread as on a phone, and a page's message reaches the app's
// web-message listener, whose replies come back.
package standin

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.webkit.WebViewCompat
import java.time.LocalDate
import java.time.LocalTime
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/** The object the vacancy map page calls, and the method its click handler calls with the point (see mapaHtml). */
private const val MAP_BRIDGE = "MetroMapa"
private const val MAP_TAP = "seleccionar"

/** The object the video room page posts its messages to. */
private const val VIDEO_PAGE_OBJECT = "NordazaVideoNative"

private fun openDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

private fun views(view: View): Sequence<View> =
    sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

/** Answers the open date picker with `yyyy-mm-dd` or the open time picker with `HH:MM`, then presses OK. */
fun Host<*>.pick(value: String): Host<*> {
    val dialog = openDialogs().filterIsInstance<AlertDialog>().lastOrNull { it is DatePickerDialog || it is TimePickerDialog }
        ?: error("no date or time picker is open")
    when (dialog) {
        is DatePickerDialog -> LocalDate.parse(value).let { dialog.updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
        is TimePickerDialog -> LocalTime.parse(value).let { dialog.updateTime(it.hour, it.minute) }
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    return settle()
}

/** A line per open Android dialog: its kind, its title if any, and the value of its picker if any. */
fun Host<*>.dialogs(): List<String> = openDialogs().map { dialog ->
    val title = Shadow.extract<ShadowDialog>(dialog).title?.takeIf { it.isNotBlank() }?.let { "'$it'" }
    val value = dialog.window?.decorView?.let(::views)?.firstNotNullOfOrNull { view ->
        when (view) {
            is DatePicker -> LocalDate.of(view.year, view.month + 1, view.dayOfMonth).toString()
            is TimePicker -> LocalTime.of(view.hour, view.minute).toString()
            else -> null
        }
    }
    listOfNotNull(dialog.javaClass.simpleName.ifEmpty { dialog.javaClass.superclass.simpleName }, title, value).joinToString(" ")
}

/** The WebViews the app has on screen. */
private fun Host<*>.webViews(): List<WebView> = views(activity.window.decorView).filterIsInstance<WebView>().toList()

/** The URL each live WebView loaded. */
fun Host<*>.webViewUrls(): List<String> = webViews().mapNotNull { shadowOf(it).lastLoadedUrl }

/** A tap on the vacancy map at this point: the page's script hands it to the app's bridge on the bridge's thread. */
fun Host<*>.map(lat: Double, lon: Double): Host<*> {
    val bridge = webViews().firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface(MAP_BRIDGE) }
        ?: error("no map page is open")
    val method = bridge.javaClass.methods.single { it.name == MAP_TAP && it.isAnnotationPresent(JavascriptInterface::class.java) }
    var failure: Throwable? = null
    Thread({ runCatching { method.invoke(bridge, lat, lon) }.onFailure { failure = it } }, "JavaBridge").apply { start(); join() }
    failure?.let { throw it }
    return settle()
}

/** A message [json] from the page in the app's WebView to the app; returns the app's replies, a line each. */
fun Host<*>.page(json: String): String {
    val replies = mutableListOf<String>()
    val delivered = webViews().any { view ->
        val origin = Uri.parse(view.url.orEmpty()).let { Uri.Builder().scheme(it.scheme).encodedAuthority(it.encodedAuthority).build() }
        WebViewCompat.postFromPage(view, VIDEO_PAGE_OBJECT, origin, json, true) { replies += it }
    }
    check(delivered) { "no page in the app's WebViews listens for messages" }
    settle()
    return replies.joinToString("\n")
}
