/*
 * Hosts an invitation's video call inside a WebView and bridges the page to native code through a
 * message listener. VideoDialog puts VideoSurface in a full-screen dialog, and
 * VideoInterviewLayout arranges a video panel beside or above an optional interview panel. Page
 * messages are checked, then either handled on the spot (login, interview) or sent to `api` on a
 * one-thread executor, with the reply posted back on the view's thread. All state is keyed to
 * `binding`, and `terminal` ends the session. Once set, it removes the WebView, disables sharing
 * and calls onAccessLost.
 */
package ai.nordaza.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the call in a dialog whose back press or outside tap calls onClose. With
 * usePlatformDefaultWidth off it can fill the screen, and with decorFitsSystemWindows off the
 * safeDrawingPadding on the Surface keeps content clear of the system bars.
 */
@Composable
fun VideoDialog(
    binding: VideoBinding,
    activa: () -> Boolean,
    api: (String, JSONObject) -> JSONObject,
    onClose: () -> Unit,
    onLogin: () -> Unit,
    onCopy: () -> Unit,
    onWhatsApp: () -> Unit,
    onInterview: () -> Unit = {},
    interviewContent: (@Composable () -> Unit)? = null
) {
    // Keyed to binding, so a new invitation starts with access not yet lost.
    val accessLost = remember(binding) { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Une fois l'accès perdu, seule la surface vidéo reste affichée.
            VideoDialogInterviewContent(
                interviewContent, binding, activa, api, onClose, onLogin, onCopy, onWhatsApp, onInterview, accessLost
            )
        }
    }
}

/**
 * Places the video panel first and the optional interview panel second, split by an 8 dp gap;
 * `landscape` defaults to the current configuration but can be forced.
 */
@Composable
fun VideoInterviewLayout(
    video: @Composable () -> Unit,
    interview: (@Composable () -> Unit)?,
    landscape: Boolean = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
) {
    // Rebuilt only when orientation changes. With a single child the video gets the whole space in
    // either orientation.
    val policy = remember(landscape) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // En paysage, la vidéo et l'entretien se partagent la largeur ; en portrait,
            // la vidéo occupe 42 % de la hauteur au-dessus de l'entretien.
            val videoWidth = if (measurables.size > 1 && landscape) (width - 8.dp.roundToPx()) / 2 else width
            // Portrait example with a 20 px gap and height 2000: (2000 - 20) * 0.42 = 831.6,
            // truncated to 831 for the video.
            val videoHeight = if (measurables.size > 1 && !landscape) {
                (height - 8.dp.roundToPx()).times(0.42f).toInt()
            } else height
            val call = measurables[0].measure(Constraints.fixed(videoWidth, videoHeight))
            val gap = if (measurables.size > 1) 8.dp.roundToPx() else 0
            // Continuing the examples, the interview gets 2000 - 831 - 20 = 1149 px of height in
            // portrait. In landscape at width 1000 the video gets (1000 - 20) / 2 = 490 px and the
            // interview 1000 - 490 - 20 = 490 px.
            val form = measurables.getOrNull(1)?.measure(Constraints.fixed(
                if (landscape) width - videoWidth - gap else width,
                if (landscape) height else height - videoHeight - gap
            ))
            layout(width, height) {
                call.placeRelative(0, 0)
                // The second panel starts right after the video plus the gap: x = 510 in the
                // landscape example, y = 851 in the portrait one.
                if (form != null) form.placeRelative(
                    if (landscape) videoWidth + gap else 0,
                    if (landscape) 0 else videoHeight + gap
                )
            }
        }
    }
    // Child order matters: the policy measures measurables[0] as the video and measurables[1] as
    // the interview.
    Layout(
        content = {
            Box(Modifier.testTag("video-1048-video-panel")) { video() }
            if (interview != null) {
                Box(Modifier.testTag("video-1048-interview-panel")) { interview() }
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = policy
    )
}

/**
 * Renders the share bar, any error text and the WebView, and handles camera or microphone requests
 * in two steps. First an in-app dialog appears, then the Android runtime permission prompt.
 */
@Composable
fun VideoSurface(
    binding: VideoBinding,
    activa: () -> Boolean,
    api: (String, JSONObject) -> JSONObject,
    onClose: () -> Unit,
    onLogin: () -> Unit,
    onCopy: () -> Unit,
    onWhatsApp: () -> Unit,
    fixtureResponse: ((WebResourceRequest) -> WebResourceResponse?)? = null,
    onWebViewReady: ((WebView) -> Unit)? = null,
    onInterview: () -> Unit = {},
    onAccessLost: () -> Unit = {}
) {
    val context = LocalContext.current
    // Every piece of state here is remembered per binding, so switching invitation discards the
    // old view reference, pending request, origin, error and terminal flag.
    val webView = remember(binding) { mutableStateOf<WebView?>(null) }
    val pendingPermission = remember(binding) { mutableStateOf<PermissionRequest?>(null) }
    // Filled from the "conexion.url" of a successful api reply and read by the permission checks.
    val dailyOrigin = remember(binding) { mutableStateOf<String?>(null) }
    val error = remember(binding) { mutableStateOf<String?>(null) }
    val terminal = remember(binding) { mutableStateOf(false) }
    // The message listener is created once in the factory; reading through this holder makes it
    // call the latest onInterview.
    val currentOnInterview = rememberUpdatedState(onInterview)
    // Fires when terminal turns true; the key changes again only if terminal resets, which happens
    // with a new binding.
    LaunchedEffect(terminal.value) { if (terminal.value) onAccessLost() }
    // Cleared when the surface is disposed; every listener callback and posted reply checks it
    // first.
    val open = remember(binding) { AtomicBoolean(true) }
    // One worker thread and a queue of 16, so api calls run one at a time in arrival order. A
    // seventeenth waiting call makes execute throw RejectedExecutionException, which the
    // listener's catch turns into the 400 reply.
    val executor = remember(binding) {
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(16))
    }
    // Une demande web n'est acceptée que si la surface est ouverte, active, et si l'origine
    // et les ressources demandées sont autorisées pour cette invitation.
    fun permitted(request: PermissionRequest): Boolean =
        videoSurfacePermitted(open, activa, binding, webView, dailyOrigin, request)
    // Les autorisations Android interviennent seulement après une demande explicite depuis
    // une WebView encore autorisée.
    val runtimePermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The request is taken and cleared before any decision, so the dialog below closes
        // whatever the outcome.
        val request = pendingPermission.value
        pendingPermission.value = null
        if (request == null) return@rememberLauncherForActivityResult
        // Live permission state is read instead of the launcher's result map. Video capture maps
        // to CAMERA and every other resource to RECORD_AUDIO, and each one must be granted.
        val granted = request.resources.all { resource ->
            val android = if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA
            else Manifest.permission.RECORD_AUDIO
            ContextCompat.checkSelfPermission(context, android) == PackageManager.PERMISSION_GRANTED
        }
        // Checked again because the surface may have closed, or the view or origin changed, while
        // the system prompt was open.
        if (!permitted(request) || !granted) {
            request.deny()
            error.value = "No se autorizaron los dispositivos. Puedes volver a intentarlo desde la videollamada."
        } else request.grant(request.resources)
    }
    // Désactivé : le retour système n'est pas intercepté ici.
    BackHandler(enabled = false, onBack = onClose)
    // Closes the surface, answers a waiting permission request, stops the executor and tears the
    // WebView down; after onRelease has already done so it finds no view left to destroy.
    DisposableEffect(binding) { VideoSurfaceDisposer(open, executor, pendingPermission, webView) }
    // The button row and error text sit above the WebView, which takes the remaining height
    // through weight(1f).
    Column(Modifier.fillMaxSize().testTag("video-1042-superficie"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onClose, modifier = Modifier.testTag("video-1042-volver")) { Text("Volver") }
            // Sharing stays visible but disabled once the session is terminal.
            OutlinedButton(onCopy, Modifier.weight(1f).testTag("video-1042-copiar"), enabled = !terminal.value) {
                Text("Copiar enlace")
            }
            // The WhatsApp button is shown only when the binding carries a phone number.
            binding.telefonoWhatsApp?.let {
                OutlinedButton(onWhatsApp, Modifier.weight(1f).testTag("video-1042-whatsapp"), enabled = !terminal.value) {
                    Text("WhatsApp")
                }
            }
        }
        error.value?.let { Text(it, modifier = Modifier.padding(16.dp).testTag("video-1042-error"), color = MaterialTheme.colorScheme.error) }
        // Setting terminal removes this AndroidView from composition. Compose then calls
        // onRelease, which disposes the view only if it is still the one held in webView.
        if (!terminal.value) AndroidView(modifier = Modifier.weight(1f).fillMaxWidth().testTag("video-1042-webview"), factory = { ctx ->
            WebView(ctx).also { view ->
                webView.value = view
                // The call page needs JavaScript and DOM storage; file and content URLs and any
                // mixed HTTP content stay blocked.
                view.settings.javaScriptEnabled = true
                view.settings.domStorageEnabled = true
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Les permissions web restent filtrées par origine et par ressource, puis
                // soumises à l'autorisation Android avant d'être accordées.
                view.settings.mediaPlaybackRequiresUserGesture = false
                view.settings.setSupportMultipleWindows(false)
                // This is a static setting and applies to every WebView in the process, not just
                // this one.
                WebView.setWebContentsDebuggingEnabled(false)
                // Third-party cookies are turned off for this view only.
                CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
                // Main-frame navigation stays in the portal; SSL and page load failures are shown.
                view.webViewClient = VideoSurfaceWebViewClient(fixtureResponse, binding, error, terminal)
                // Allowed requests wait in pendingPermission, which shows the dialog below, one at
                // a time. All others are denied right away.
                view.webChromeClient = VideoSurfaceChromeClient(open, activa, binding, webView, dailyOrigin, pendingPermission)
                // Without listener support the bridge cannot exist, so the surface goes terminal
                // at once and the invitation URL is never loaded.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    error.value = "Actualiza Android System WebView para abrir la videollamada desde esta aplicación."; terminal.value = true
                } else {
                    // The listener is exposed only to frames whose origin matches the VIDEO_ORIGIN
                    // rule. Each message is checked again below, and any failed check gets no
                    // reply.
                    WebViewCompat.addWebMessageListener(view, "NordazaVideoNative", setOf(VIDEO_ORIGIN)) { target, message, sourceOrigin, mainFrame, reply ->
                        if (open.get() && activa() && mensajeVideoPermitido(
                            sourceOrigin.toString(), mainFrame, target.url, binding.invitacion
                        )) {
                            val raw = message.data ?: return@addWebMessageListener
                            // Messages longer than 8192 characters are ignored without a reply.
                            if (raw.length > 8192) return@addWebMessageListener
                            var correlation: String? = null
                            try {
                                val envelope = JSONObject(raw)
                                // The envelope must have exactly these three keys; a missing or
                                // extra key throws here, before correlation is set, so the page
                                // gets no answer.
                                require(envelope.keys().asSequence().toSet() == setOf("requestId", "action", "body"))
                                val requestId = videoUuid(envelope.getString("requestId"))
                                // Set only after requestId passes videoUuid. A message with an
                                // invalid id is dropped without any reply.
                                correlation = requestId
                                val action = envelope.getString("action")
                                val body = envelope.getJSONObject("body")
                                // From here on a failure produces the 400 reply. For example, a
                                // body with one key beyond clavesVideo(action) gets ok false,
                                // status 400 and cause "video_request_conflict".
                                require(body.keys().asSequence().toSet() == clavesVideo(action))
                                // After the session is terminal, an interview request gets no
                                // reply at all.
                                if (action == "entrevista-iniciar") {
                                    if (!terminal.value) { currentOnInterview.value(); reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject().put("abriendo", true)).toString()) }
                                } else if (action == "iniciar-sesion") {
                                    // The login request must name this binding's own invitation;
                                    // any other value throws and gets the 400 reply.
                                    require(body["invitacion"] == binding.invitacion)
                                    onLogin(); reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject().put("abriendo", true)).toString())
                                } else executor.execute {
                                    val result = runCatching { api(action, body) }
                                    // Back on the view's thread, the surface, activity and current
                                    // page URL are checked again, since any of them may have
                                    // changed during the call. If one fails, the reply is dropped.
                                    target.post { if (open.get() && activa() && portalVideoPermitido(target.url, binding.invitacion)) {
                                        val response = JSONObject().put("requestId", requestId)
                                        val failure = result.exceptionOrNull()
                                        if (failure == null) {
                                            val data = result.getOrThrow()
                                            data.optJSONObject("conexion")?.let {
                                                dailyOrigin.value = origenDaily(it.getString("url"))
                                            }
                                            response.put("ok", true).put("data", data)
                                        } else {
                                            // A 401 or 403 status ends the session. A
                                            // VideoScopeChanged failure also ends it, and its
                                            // message replaces the access one when both apply.
                                            val (status, cause) = errorVideo(failure)
                                            response.put("ok", false).put("status", status).put("cause", cause)
                                            if (status == 401 || status == 403) {
                                                error.value = "Tu acceso a esta sala ya no está disponible. Vuelve al proceso para revisar tu sesión."
                                                terminal.value = true
                                            }
                                            if (failure is VideoScopeChanged) {
                                                error.value = "La reserva cambió. Vuelve al proceso y entra de nuevo a la videollamada."
                                                terminal.value = true
                                            }
                                        }
                                        reply.postMessage(response.toString())
                                    } }
                                }
                                // Stops the success path here so only exceptions reach the
                                // conflict reply below.
                                return@addWebMessageListener
                            } catch (_: Exception) { }
                            correlation?.let { requestId ->
                                reply.postMessage(JSONObject().put("requestId", requestId).put("ok", false).put("status", 400).put("cause", "video_request_conflict").toString())
                            }
                        }
                    }
                    // Runs before the first load, so the caller can set up the view before any
                    // page content arrives.
                    onWebViewReady?.invoke(view)
                    view.loadUrl(binding.invitacionUrl)
                }
            }
        }, onRelease = { view ->
            if (webView.value == view) VideoSurfaceDisposer(open, executor, pendingPermission, webView).dispose()
        })
    }
    // Shown while a filtered web request waits. Dismissing it or pressing "Ahora no" denies the
    // request and clears it.
    pendingPermission.value?.let { request ->
        AlertDialog(
            onDismissRequest = { request.deny(); pendingPermission.value = null },
            title = { Text("Autorizar micrófono y cámara") },
            text = { Text("Solo se autorizan el enlace Daily HTTPS de tu invitación, cookies de terceros desactivadas y el control interno del WebView. La cámara y el micrófono siguen pidiendo permiso Android la primera vez.") },
            confirmButton = { TextButton(onClick = {
                if (!permitted(request)) {
                    // Denied here if the surface closed or the origin no longer matches while the
                    // dialog was up.
                    request.deny(); pendingPermission.value = null
                } else runtimePermissions.launch(
                request.resources.map {
                    // Duplicates are removed before the prompt; for example, a request for video
                    // and audio asks for CAMERA and RECORD_AUDIO, and one for audio alone asks
                    // only for RECORD_AUDIO.
                    if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
                }.distinct().toTypedArray()
            ) }, modifier = Modifier.testTag("video-1042-permitir")) { Text("Permitir") } },
            dismissButton = { TextButton(onClick = { request.deny(); pendingPermission.value = null }) { Text("Ahora no") } }
        )
    }
}
