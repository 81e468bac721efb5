/*
 * Checks the gatekeeping around the video room's WebView. recursosVideoPermitidos judges camera
 * and microphone requests by the requesting origin, the loaded page, the expected invitation and
 * an optional room origin. mensajeVideoPermitido filters the messages the page posts.
 * videoSurfacePermitted ties a live permission request to an open surface and its binding. Each
 * case changes one input from an allowed baseline, so a refusal points at that input.
 */
package ai.nordaza.mobile

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which camera and microphone requests and which page messages the video room lets through. */
@RunWith(RobolectricTestRunner::class)
class D2VideoPermisoTest {
    /**
     * A 43-character invitation; portal carries it in the URL fragment after invitacion=.
     */
    private val invitacion = "a".repeat(43)
    private val portal = "$VIDEO_PORTAL#invitacion=$invitacion"
    /**
     * The platform's resource strings for video and audio capture, as PermissionRequest reports
     * them.
     */
    private val camara = "android.webkit.resource.VIDEO_CAPTURE"
    private val microfono = "android.webkit.resource.AUDIO_CAPTURE"
    private val daily = "https://sala.daily.example"

    @Test
    fun onlyCameraAndMicrophoneFromThePortalOrThisSessionsDailyRoomPass() {
        // Both capture resources from the portal origin on the portal page pass even with no room
        // origin known.
        assertTrue(recursosVideoPermitidos(VIDEO_ORIGIN, portal, invitacion, null, setOf(camara, microfono)))
        // The Daily origin passes only once the session's connection named it.
        assertFalse(recursosVideoPermitidos(daily, portal, invitacion, null, setOf(camara)))
        assertTrue(recursosVideoPermitidos(daily, portal, invitacion, daily, setOf(camara)))
        // One resource besides camera and microphone refuses the whole request.
        assertFalse(recursosVideoPermitidos(VIDEO_ORIGIN, portal, invitacion, null, setOf(camara, "android.webkit.resource.MIDI_SYSEX")))
        // An empty request is refused.
        assertFalse(recursosVideoPermitidos(VIDEO_ORIGIN, portal, invitacion, null, emptySet()))
        // The expected origin is not enough on its own; the loaded page must be the portal.
        assertFalse(recursosVideoPermitidos(VIDEO_ORIGIN, "https://otro.example/", invitacion, null, setOf(camara)))
    }

    @Test
    fun portalMessagesAreAcceptedOnlyFromThePortalOriginInTheMainFrame() {
        assertTrue(mensajeVideoPermitido(VIDEO_ORIGIN, true, portal, invitacion))
        // The same message from a subframe is refused.
        assertFalse(mensajeVideoPermitido(VIDEO_ORIGIN, false, portal, invitacion))
        // A different origin is refused even from the main frame.
        assertFalse(mensajeVideoPermitido("https://app.videoportal.example", true, portal, invitacion))
        // A page whose fragment holds another invitation is refused.
        assertFalse(mensajeVideoPermitido(VIDEO_ORIGIN, true, "$VIDEO_PORTAL#invitacion=${"b".repeat(43)}", invitacion))
    }

    @Test
    fun theSurfaceAsksOnlyWhileOpenAndActiveOnItsInvitation() {
        val binding = VideoBinding(
            "sub", "11111111-1111-1111-1111-111111111111", "22222222-2222-2222-2222-222222222222",
            "33333333-3333-3333-3333-333333333333", portal, "44444444-4444-4444-4444-444444444444",
            "55555555-5555-5555-5555-555555555555", "66666666-6666-6666-6666-666666666666",
        )
        // The WebView is loaded with the portal URL, so the surface check sees the page it
        // expects.
        val vista = WebView(RuntimeEnvironment.getApplication()).apply { loadUrl(portal) }
        // A request from the portal origin for the camera only; grant and deny do nothing because
        // only the returned decision is checked.
        val solicitud = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(VIDEO_ORIGIN)
            override fun getResources() = arrayOf(camara)
            override fun grant(resources: Array<out String>?) = Unit
            override fun deny() = Unit
        }
        val abierta = AtomicBoolean(true)
        val webView = mutableStateOf<WebView?>(vista)
        val dailyOrigin = mutableStateOf<String?>(null)
        assertTrue(videoSurfacePermitted(abierta, { true }, binding, webView, dailyOrigin, solicitud))
        // The second argument's check returning false is enough to refuse.
        assertFalse(videoSurfacePermitted(abierta, { false }, binding, webView, dailyOrigin, solicitud))
        abierta.set(false)
        // Once abierta is false the request is refused, though every other input is unchanged.
        assertFalse(videoSurfacePermitted(abierta, { true }, binding, webView, dailyOrigin, solicitud))
    }
}
