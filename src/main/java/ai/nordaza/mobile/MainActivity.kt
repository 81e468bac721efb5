/*
 * Runs the whole signed-in app from one activity and keeps every screen's state in
 * Compose-observed properties: OIDC sign-in, organization loading and selection, and the puestos,
 * vacantes, procesos, guided-start, notification, account-profile and video-interview surfaces.
 * Surfaces are driven by controllers that an open method creates and a matching close method tears
 * down. Most asynchronous callbacks move to the UI thread and compare a captured generation
 * counter or the current session subject before publishing, so late results from a replaced
 * controller or another account are dropped. After sign-in, showAuthenticated resets per-account
 * state, loads organizations, and then resumes notifications, pending push notices, an interrupted
 * video call and possibly the guided start.
 */
package ai.nordaza.mobile

import ai.nordaza.application.DiagnosticRunner
import ai.nordaza.data.LocalDiagnosticRepository
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationRole
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.SessionSnapshot
import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Properties built with mutableStateOf are read by the composition and trigger recomposition when
 * assigned. The plain vars hold controllers, generation counters and one-shot intents that the UI
 * does not observe. Internal members are visible to the rest of the module.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before restoreSession runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var oidc: OidcController
    private lateinit var organizations: OrganizationSessionController
    /**
     * Starts as Loading until the restored session answers, then becomes Login, Error or
     * Authenticated. Almost every action below first casts this to Authenticated and returns when
     * the cast fails, so those actions do nothing before sign-in or while organizations are still
     * being resolved.
     */
    internal var screen by mutableStateOf<AuthScreen>(AuthScreen.Loading)
    /**
     * Shows the organization panel. closeContext clears it together with compartirVisible.
     */
    internal var organizacionVisible by mutableStateOf(false)
    /**
     * Set only by abrirOrganizacion, and only for owners of the selected organization.
     */
    internal var compartirVisible by mutableStateOf(false)
    /**
     * Null means the puestos surface is closed. inicioPuedeAbrirseDesdeInventario treats a
     * non-null value as an open surface.
     */
    internal var puestoState by mutableStateOf<PuestoMaestroState?>(null)
    /**
     * abrirPuestos compares this by identity when its load returns, so only the controller that is
     * still current can publish.
     */
    internal var puestoController: PuestoMaestroController? = null
    /**
     * One-shot target puesto id. publishPuestos reads it on the first clean state and clears it.
     */
    private var puestoParaCompletar: String? = null
    /**
     * One-shot request to open the create form after the inventory loads. It takes precedence over
     * puestoParaCompletar.
     */
    private var crearPuestoParaVacante = false
    /**
     * Fallback identity built from the vacante state, used when the loaded inventory does not
     * contain puestoParaCompletar.
     */
    private var identidadPuestoParaCompletar: PuestoMaestro? = null
    /**
     * Null means the vacantes surface is closed. closeVacantes nulls it after bumping the
     * generation.
     */
    internal var vacanteState by mutableStateOf<VacanteState?>(null)
    internal var vacanteController: VacanteController? = null
    /**
     * closeVacantes increments it. Callbacks capture the value when the controller is created and
     * ignore their result once it has moved. Example: a controller created at 3 is closed and the
     * counter becomes 4, so a late publicar from it compares 3 with 4 and is dropped.
     */
    private var vacanteGeneracion = 0L
    internal var selectorState by mutableStateOf<OrganizacionSelectorState?>(null)
    internal var selectorController: OrganizacionSelectorController? = null
    /**
     * Same guard pattern for the organization selector, advanced by cerrarSelectorOrganizacion.
     */
    private var selectorGeneracion = 0L
    internal var procesosState by mutableStateOf<ProcesosState?>(null)
    internal var procesosController: ProcesosController? = null
    /**
     * Same guard pattern for procesos, advanced by closeProcesos. Both the procesos screen and a
     * video-owned controller use it.
     */
    private var procesosGeneracion = 0L
    /**
     * Non-null while the video call is on screen. prepararVideo sets it only for the ABRIR action.
     */
    internal var video by mutableStateOf<VideoBinding?>(null)
    /**
     * The client of the current preparation. cerrarVideo closes and nulls it, which makes any
     * result whose client is no longer active stale.
     */
    internal var videoClient: VideoHttp? = null
    // Las preparaciones y recuperaciones de videollamada corren en este hilo
    // único, fuera del hilo principal.
    private val videoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Advanced by every cerrarVideo. prepararVideo and recuperarVideo read it right after their
     * own cerrarVideo, so a callback matches only while no newer close has happened.
     */
    private var videoGeneracion = 0L
    /**
     * A call to resume after the user signs in again. It is set when the procesos controller
     * reports that a login is required during a call, and recuperarVideo consumes it. Cancelling,
     * logging out and a failed or empty authorization result clear it.
     */
    internal var videoRetorno: VideoBinding? = null
    /**
     * True only when abrirEntrevistaVideo created procesosController itself. In that case
     * cerrarVideo also closes procesos.
     */
    private var videoTieneControladorPropio = false
    internal var verNotificaciones by mutableStateOf(false)
    internal var verPerfilCuenta by mutableStateOf(false)
    internal var cuentasVinculadasController: CuentasVinculadasController? = null
    internal var cuentasVinculadasState by mutableStateOf(CuentasVinculadasEstado())
    internal var fotoPerfilController: FotoPerfilController? = null
    internal var fotoPerfilState by mutableStateOf(FotoPerfilEstado())
    /**
     * The subject that launched the photo picker. The picker result uploads only for this same
     * subject, and the value is cleared on every result.
     */
    internal var fotoElegidaSubject: String? = null
    /**
     * A single shared instance passed as sessionGuard to both profile controllers.
     */
    private val perfilSessionGuard = Any()
    /**
     * Set when a linked-account return arrives while the session is still loading.
     * showAuthenticated resolves it once against the pending store for the restored subject.
     */
    private var retornoCuentaPendiente = false
    /**
     * Recomputed on each authentication and resume from the subject push was enabled for and the
     * permission state.
     */
    internal var pushActivo by mutableStateOf(false)
    internal var notificacionesState by mutableStateOf(NotificacionesState())
    internal var mostrarDiagnostico by mutableStateOf(false)
    private var mapaJerarquiaVisible by mutableStateOf(false)
    /**
     * A pair of subject and notice id taken from a push intent. It is kept until a session for the
     * same subject is authenticated, then presented once.
     */
    private var avisoPushPendiente: Pair<String, String>? = null
    /**
     * A single thread, so notification list and mark-read calls run one after another in
     * submission order.
     */
    private val notificacionesExecutor = Executors.newSingleThreadExecutor()
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. A grant proceeds to activarPush. A denial only records a message
     * explaining that the in-app list still works.
     */
    private val permisoNotificaciones = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permitido -> if (permitido) activarPush() else notificacionesState = notificacionesState.copy(error = "Puedes consultar las novedades aquí aunque no actives los avisos del teléfono.") }
    /**
     * Null means the guided start is closed. A non-null value also blocks abrirDestinoAviso and
     * the automatic start.
     */
    internal var inicioState by mutableStateOf<InicioGuiadoState?>(null)
    internal var inicioController: InicioGuiadoController? = null
    /**
     * Advanced by cerrarRecorrido. The guided-start callbacks compare against it together with the
     * subject and organization.
     */
    private var inicioGeneracion = 0L
    /**
     * Advanced on each authentication, on organization selection, on logout and on destroy, so
     * only the newest organizations.load callback can change the screen.
     */
    private var organizacionesGeneracion = 0L
    internal var jerarquiaState by mutableStateOf(JerarquiaPantalla())
    internal var jerarquiaController: JerarquiaPuestosController? = null
    internal var capturaState by mutableStateOf(CapturaPantalla())
    internal var capturaController: CapturaPuestoController? = null
    internal var capturaAbrirResumen by mutableStateOf(false)
    /**
     * The puesto whose capture controller is open. mostrarPuestos recreates the capture only when
     * the detail shown is for a different id.
     */
    internal var capturaPuestoId: String? = null
    /**
     * Exit notice laid over the puestos list after leaving a capture with changes not yet saved on
     * the server. It is cleared once a non-list screen is shown.
     */
    private var capturaAvisoSalida: String? = null
    /**
     * Set by the guided start. publishPuestos opens the create form if the loaded inventory is
     * empty, and otherwise just shows the list.
     */
    private var crearSiNoHayPuestos = false
    /**
     * Speech recognizer result. Only the first, most likely transcription in EXTRA_RESULTS is
     * used.
     */
    private val notaDeVoz = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        val texto = resultado.data?.getStringArrayListExtra(
            android.speech.RecognizerIntent.EXTRA_RESULTS
        )?.firstOrNull()
        // A cancelled recognition or a blank transcription is ignored, so the capture never
        // receives empty dictation.
        if (resultado.resultCode == RESULT_OK && !texto.isNullOrBlank()) {
            capturaController?.dictado(texto)
        }
    }
    /**
     * Busy flag for the guided start's logo step. Nothing in this class reads or writes it.
     */
    internal var inicioLogoOcupado by mutableStateOf(false)
    /**
     * The picked URI uploads only if all of these hold: a URI came back, an owner was recorded,
     * the profile is still open, and the signed-in subject equals the owner. Example: the picker
     * is opened by account A, the user signs out and B signs in, so the subjects differ and
     * nothing is uploaded. The owner is cleared before the checks, so it never carries over to a
     * later pick.
     */
    internal val elegirFotoPerfil = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        val dueño = fotoElegidaSubject
        fotoElegidaSubject = null
        val autenticado = screen as? AuthScreen.Authenticated
        if (uri != null && dueño != null && verPerfilCuenta &&
            autenticado?.snapshot?.session?.subject == dueño
        ) fotoPerfilController?.subir(uri)
    }
    /**
     * Footer message. Null hides it. Opening puestos or vacantes clears it, and cerrarAvisoDelPie
     * dismisses it.
     */
    internal var avisoDelPie by mutableStateOf<String?>(null)
    /**
     * Owns the description form's state. descripcionState mirrors it so Compose can observe it,
     * and mostrarPuestos and closePuestos keep the two in step.
     */
    private val descripcionCoordinator = DescripcionPuestoFormularioCoordinator()
    internal var descripcionState by mutableStateOf(descripcionCoordinator.state)
    /**
     * Every action the coordinator applies returns its new state through this callback, which
     * writes descripcionState.
     */
    internal val descripcionAcciones = DescripcionPuestoAcciones(descripcionCoordinator) {
        descripcionState = it
    }

    /**
     * Receives the browser sign-in result. A result without data ends the flow without changing
     * the screen and drops any video waiting to resume.
     */
    internal val authorization = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        if (data == null) {
            videoRetorno = null
        } else {
            // The callback is moved to the UI thread before it touches screen.
            oidc.consumeAuthorizationResult(data) { sessionResult ->
                runOnUiThread {
                    // showAuthenticated already sets screen to its Loading-organizations state and
                    // returns that same object, so this assignment writes the same value. A
                    // failure shows the exception message, or a generic text when the message is
                    // null.
                    screen = sessionResult.fold(
                        onSuccess = { response -> showAuthenticated(response) },
                        onFailure = {
                            videoRetorno = null
                            AuthScreen.Error(it.message ?: "Fallo OIDC")
                        }
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // At this point screen is still Loading, so a push notice is only stored and a
        // linked-account return is only flagged as pending. Both are resolved later by
        // showAuthenticated.
        recibirIntentAviso(intent)
        recibirRetornoCuenta(intent)
        // Both controllers must exist before restoreSession, because showAuthenticated calls
        // organizations.load.
        oidc = OidcController(this)
        organizations = OrganizationSessionController(this)
        // A saved session goes straight to showAuthenticated. No saved session shows Login.
        oidc.restoreSession { saved ->
            runOnUiThread {
                screen = saved?.let(::showAuthenticated) ?: AuthScreen.Login
            }
        }

        // The diagnostic report is computed once per activity creation and passed into the
        // content.
        val report = DiagnosticRunner(LocalDiagnosticRepository()).run()
        setContent {
            // The role is read from screen inside composition, so it recomposes when the selection
            // changes. With no selected organization the role defaults to OBSERVADOR.
            CompositionLocalProvider(
                LocalOrganizationRole provides (organizacionSeleccionada()?.role
                    ?: OrganizationRole.OBSERVADOR)
            ) {
                ContenidoPrincipal(report)
            }
        }
    }

    /**
     * For an activity that is already running, a notice is presented at once if a matching session
     * is already authenticated. Otherwise it waits for showAuthenticated.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        recibirIntentAviso(intent)
        recibirRetornoCuenta(intent)
        presentarAvisoPendiente()
    }

    /**
     * Handles only VIEW intents that CuentasVinculadas.esRetorno recognizes. The URL is copied and
     * the intent's data cleared, so the same intent is not handled a second time.
     */
    private fun recibirRetornoCuenta(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW &&
            CuentasVinculadas.esRetorno(intent.dataString)
        ) {
            val url = intent.dataString
            intent.data = null
            // Mientras la sesión aún se carga, el retorno queda pendiente hasta
            // que se confirme contra la sesión restaurada.
            if (screen == AuthScreen.Loading) retornoCuentaPendiente = true
            else if (cuentasVinculadasController?.aceptaRetorno(url) == true) {
                abrirPerfilCuenta()
            }
        }
    }

    /**
     * Creates both profile controllers lazily, once per open profile, and then reloads both on
     * every call, so calling it again refreshes data without rebuilding. Each callback checks that
     * the profile is still open and that the current subject equals the one captured here, so
     * results that arrive after closing or after an account switch are discarded.
     */
    fun abrirPerfilCuenta() {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val snapshot = autenticado.snapshot ?: return
        verPerfilCuenta = true
        if (cuentasVinculadasController == null) {
            cuentasVinculadasState = CuentasVinculadasEstado()
            // check in the abrir callback throws IllegalStateException when the session no longer
            // belongs to the captured subject, so a Custom Tab is never opened for another
            // account's link.
            cuentasVinculadasController = CuentasVinculadasController(
                context = this,
                subject = snapshot.session.subject,
                completed = { estado ->
                    if (verPerfilCuenta &&
                        (screen as? AuthScreen.Authenticated)
                            ?.snapshot?.session?.subject ==
                            snapshot.session.subject
                    ) cuentasVinculadasState = estado
                },
                abrir = { url ->
                    check(
                        (screen as? AuthScreen.Authenticated)
                            ?.snapshot?.session?.subject == snapshot.session.subject
                    )
                    CustomTabsIntent.Builder().setShowTitle(true).build()
                        .launchUrl(this, Uri.parse(url.toString()))
                },
                sessionGuard = perfilSessionGuard,
            )
        }
        // Runs even when the controller already existed. This is what refreshes the linked
        // accounts on resume.
        cuentasVinculadasController?.cargar()
        if (fotoPerfilController == null) {
            fotoPerfilState = FotoPerfilEstado()
            // Constructed with the same subject and shared guard as the linked-accounts
            // controller. Its trailing lambda applies the same open-profile and subject checks.
            fotoPerfilController = FotoPerfilController(
                context = this,
                subject = snapshot.session.subject,
                sessionGuard = perfilSessionGuard,
            ) { estado ->
                if (verPerfilCuenta &&
                    (screen as? AuthScreen.Authenticated)
                        ?.snapshot?.session?.subject == snapshot.session.subject
                ) fotoPerfilState = estado
            }
        }
        fotoPerfilController?.cargar()
    }

    /**
     * Closes and forgets both controllers and resets their states to defaults, so the next
     * abrirPerfilCuenta starts with empty data. The pending photo owner is dropped as well.
     */
    fun cerrarPerfilCuenta() {
        cuentasVinculadasController?.close(true)
        cuentasVinculadasController = null
        fotoPerfilController?.close()
        fotoPerfilController = null
        fotoElegidaSubject = null
        fotoPerfilState = FotoPerfilEstado()
        verPerfilCuenta = false
        cuentasVinculadasState = CuentasVinculadasEstado()
    }

    private fun recibirIntentAviso(intent: Intent?) {
        // Both extras are required. If either is missing the method returns and leaves the extras
        // untouched.
        val idTexto = intent?.getStringExtra("nordaza.aviso") ?: return
        val subject = intent.getStringExtra("nordaza.aviso.subject") ?: return
        // The id must parse as a UUID to be stored. Example: "abc" fails parsing and is dropped,
        // but the extras below are still removed.
        if (runCatching { UUID.fromString(idTexto) }.isSuccess) {
            avisoPushPendiente = subject to idTexto
        }
        // Se consumen los extras para no volver a presentar el mismo aviso.
        intent.removeExtra("nordaza.aviso")
        intent.removeExtra("nordaza.aviso.subject")
    }

    /**
     * The pending notice is consumed before the subject check, so a notice meant for another
     * account is discarded rather than kept for later.
     */
    private fun presentarAvisoPendiente() {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val (subject, idTexto) = avisoPushPendiente ?: return
        avisoPushPendiente = null
        if (subject != autenticado.snapshot.session.subject) return
        verNotificaciones = true
        // Opens the inbox and passes the id, so cargarNotificaciones can follow the notice's
        // destination once the list arrives.
        cargarNotificaciones(avisoParaAbrir = idTexto)
    }

    /**
     * Public overload without a notice to open, used for plain refreshes.
     */
    fun cargarNotificaciones() = cargarNotificaciones(null)

    /** Recargas de la bandeja: refrescar y volver a cargar tras un error. */
    internal inner class NotificacionesController {
        // Both members trigger the same reload. Because this is an inner class it can call the
        // activity's overloads directly.
        fun cargar() = cargarNotificaciones()
        fun volver() = cargarNotificaciones()
    }

    internal val notificacionesController = NotificacionesController()

    /**
     * Alias over abrirDestinoAviso with the same busy-form and organization checks.
     */
    fun abrirSiguientePaso(notificacion: DestinoAviso) = abrirDestinoAviso(notificacion)

    /**
     * Safe to call repeatedly. Advancing the generation first means any preparation still in
     * flight fails its generation check when it returns. A procesos controller is closed here only
     * when the video flow created it.
     */
    fun cerrarVideo() {
        // Invalida cualquier carga o mensaje pendiente antes de cerrar la
        // conexión y, si existe, el controlador propio de la videollamada.
        videoGeneracion++
        video = null
        videoClient?.close()
        videoClient = null
        if (videoTieneControladorPropio) {
            closeProcesos()
        }
    }

    /**
     * The controller factory defaults to a real ProcesosController, and callers may pass another
     * one. The method returns silently unless the binding is the one on screen, its client is
     * active, the subject and selected organization match the binding, and the user can manage the
     * organization.
     */
    internal fun abrirEntrevistaVideo(
        binding: VideoBinding,
        crearControlador: (SessionSnapshot, (ProcesosState) -> Unit, () -> Unit) -> ProcesosController =
            { snapshot, publicar, login ->
                ProcesosController(this, snapshot, publicar, login)
            },
    ): Unit {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val snapshot = autenticado.snapshot ?: return
        val current = video ?: return
        if (current != binding ||
            videoClient?.activa() != true ||
            snapshot.session.subject != binding.subject ||
            snapshot.selectedOrganizationId?.value != binding.organizacionId ||
            organizacionSeleccionada()?.canManage != true
        ) return
        // An existing procesos controller is reused as is and is not marked as owned by the video
        // flow. Only a controller created here is marked.
        if (procesosController == null) {
            val generacion = procesosGeneracion
            procesosController = crearControlador(
                snapshot,
                { nuevo ->
                    runOnUiThread {
                        // The generation captured at creation stops this controller from
                        // publishing after closeProcesos.
                        if (generacion == procesosGeneracion) procesosState = nuevo
                    }
                },
                {
                    // Triggered when the server requires a new sign-in. The binding is saved
                    // before cerrarVideo, which never clears videoRetorno, so the call can resume
                    // through recuperarVideo after the next showAuthenticated.
                    runOnUiThread {
                        // Se guarda el enlace para retomarlo tras volver a
                        // iniciar sesión.
                        if (generacion == procesosGeneracion) {
                            videoRetorno = binding
                            cerrarVideo()
                            screen = AuthScreen.Login
                        }
                    }
                },
            )
            // This marks that the processes controller belongs to the video call, so
            // cerrarVideo tears it down as well. closeProcesos resets the flag.
            videoTieneControladorPropio = true
        }
        // Starts the interview using the ids carried by the binding rather than those of the
        // current procesos state.
        procesosController?.iniciarEntrevistaVideo(
            binding.organizacionId,
            binding.procesoId,
            binding.aplicacionId,
        )
    }

    /**
     * Prepares the interview link for a candidate in the current follow-up. ABRIR shows the call.
     * The other actions share the link and then close the client.
     */
    fun prepararVideo(
        application: String,
        action: VideoAccion,
    ): Unit {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val snapshot = autenticado.snapshot ?: return
        val estado = procesosState?.seguimientoEntrevistas ?: return
        // The candidate must have a reservation, otherwise nothing is prepared.
        val seguido = estado.seguimiento?.candidatos?.firstOrNull {
            it.aplicacionId == application && it.reserva != null
        } ?: return
        // The candidate's private plan takes precedence over the agenda plan.
        val plan = seguido.planPrivado?.borrador
            ?: estado.agenda?.plan?.borrador
        // Only online interviews get a video link. A missing plan also stops here, because null
        // never equals "EN_LINEA".
        if (plan?.modalidad != "EN_LINEA") return
        // The invitee entry is optional. Without it the phone is null and the candidate name is an
        // empty string.
        val invitado = estado.agenda?.preseleccionados.orEmpty()
            .firstOrNull { it.candidato.aplicacionId == application }

        // Closing first cuts off the previous client and invalidates its pending result before the
        // new client replaces videoClient.
        cerrarVideo()
        // This value is read after cerrarVideo has incremented the counter. Only this call's
        // background result can match it, and any earlier preparation still running is ignored
        // when it finishes.
        val generacion = videoGeneracion
        // The client is stored before the task is queued, so cerrarVideo can close it while
        // preparar is still running.
        val client = VideoHttp(this, snapshot, estado.procesoId, application).also {
            videoClient = it
        }
        // The single-thread executor runs preparations one after another, so a new one starts only
        // after the previous one finishes.
        videoExecutor.execute {
            // Any exception from preparar or from reading the response, and the requireNotNull on
            // a missing selected organization, becomes a failure handled on the UI thread.
            val binding = runCatching {
                val pasaporte = client.preparar()
                VideoBinding(
                    subject = snapshot.session.subject,
                    organizacionId = requireNotNull(snapshot.selectedOrganizationId).value,
                    procesoId = estado.procesoId,
                    aplicacionId = application,
                    invitacionUrl = pasaporte.getString("invitacionUrl"),
                    videoId = pasaporte.getString("videoId"),
                    reservaId = pasaporte.getString("reservaId"),
                    slotId = pasaporte.getString("slotId"),
                    telefonoWhatsApp = invitado?.telefonoWhatsApp,
                    nombreCandidato = invitado?.candidato?.nombre.orEmpty(),
                )
            }
            runOnUiThread {
                // The callback can arrive after the activity is destroyed, after another
                // prepararVideo or cerrarVideo call has bumped videoGeneracion, or
                // after the client was closed. Any of these makes the result stale, so it is
                // dropped without touching the screen.
                if (isDestroyed || generacion != videoGeneracion || !client.activa()) return@runOnUiThread
                binding.fold(
                    onSuccess = { ya ->
                        if (action == VideoAccion.ABRIR) {
                            verNotificaciones = false
                            video = ya
                        } else {
                            // Sharing runs while the client is still active, because
                            // compartirVideo requires that. The client is closed only afterwards,
                            // since sharing needs only the link.
                            compartirVideo(ya, action)
                            cerrarVideo()
                        }
                    },
                    onFailure = {
                        cerrarVideo()
                        avisoDelPie = "No pudimos preparar la videollamada. Revisa tu conexión y vuelve a intentarlo."
                    },
                )
            }
        }
    }

    /**
     * Shares a prepared link by the chosen channel. It returns silently if the session subject or
     * organization no longer match the binding, or if the client is no longer active.
     */
    fun compartirVideo(
        binding: VideoBinding,
        action: VideoAccion,
    ) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val snapshot = autenticado.snapshot ?: return
        if (snapshot.session.subject != binding.subject ||
            snapshot.selectedOrganizationId?.value != binding.organizacionId ||
            videoClient?.activa() != true
        ) return
        // Sharing continues only if invitacionVideo returns a non-null value for the URL.
        invitacionVideo(binding.invitacionUrl) ?: return
        when (action) {
            VideoAccion.COPIAR -> {
                // On Android 13 and later the clip is marked with EXTRA_IS_SENSITIVE, which asks
                // the system not to show the link in the clipboard preview. Older versions copy it
                // without the flag.
                val clipboard = getSystemService(ClipboardManager::class.java)
                val clip = ClipData.newPlainText("Acceso a la entrevista", binding.invitacionUrl)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    clip.description.extras =
                        PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                }
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(this, "Enlace copiado", Toast.LENGTH_SHORT).show()
            }
            VideoAccion.WHATSAPP -> {
                // A null result from telefonoInvitacion ends sharing without a message.
                val telefono = telefonoInvitacion(binding.telefonoWhatsApp) ?: return
                // The message is URL-encoded for the query string. URLEncoder turns spaces into
                // plus signs, for example "Hola Ana" becomes "Hola+Ana".
                val mensaje = URLEncoder.encode(
                    mensajeInvitacionVideo(
                        binding.nombreCandidato,
                        binding.invitacionUrl,
                    ),
                    "UTF-8",
                )
                // The link uses the number without its leading plus, for example "+123" becomes
                // "123". A number without a plus is used unchanged.
                val numero = telefono.removePrefix("+")
                // startActivity throws when no app handles the link. That failure is caught and
                // turned into a footer message.
                runCatching {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/$numero?text=$mensaje"),
                        )
                    )
                }.onFailure {
                    avisoDelPie = "No pudimos abrir WhatsApp. Puedes copiar el enlace y compartirlo manualmente."
                }
            }
            // Opening is handled by prepararVideo, so there is nothing to share.
            VideoAccion.ABRIR -> Unit
        }
    }

    /**
     * Resumes a call that was interrupted by a new sign-in. The saved binding is consumed
     * immediately and applied only to the same subject and organization. A fresh client is
     * prepared, and its new passport must reproduce every saved identifier before the call
     * reappears.
     */
    private fun recuperarVideo(snapshot: SessionSnapshot) {
        val pendiente = videoRetorno ?: return
        videoRetorno = null
        if (snapshot.session.subject != pendiente.subject ||
            snapshot.selectedOrganizationId?.value != pendiente.organizacionId
        ) return
        cerrarVideo()
        val generacion = videoGeneracion
        // Gets the same generation and active-client protection as prepararVideo, because the
        // client is replaced before the background work starts.
        val client = VideoHttp(this, snapshot, pendiente.procesoId, pendiente.aplicacionId)
            .also { videoClient = it }
        videoExecutor.execute {
            val ok = runCatching {
                val pasaporte = client.preparar()
                // Cualquier divergencia con el enlace guardado interrumpe la
                // recuperación.
                require(
                    pasaporte.getString("videoId") == pendiente.videoId &&
                        pasaporte.getString("reservaId") == pendiente.reservaId &&
                        pasaporte.getString("slotId") == pendiente.slotId &&
                        pasaporte.getString("invitacionUrl") == pendiente.invitacionUrl
                )
                // The saved binding is returned rather than a rebuilt one, so the candidate's name
                // and phone survive the re-login.
                pendiente
            }
            runOnUiThread {
                if (isDestroyed || generacion != videoGeneracion || !client.activa()) return@runOnUiThread
                ok.fold(
                    onSuccess = { video = it },
                    onFailure = {
                        cerrarVideo()
                        avisoDelPie = "Vuelve al proceso para comprobar tu videollamada."
                    },
                )
            }
        }
    }

    /**
     * A load already in progress makes further calls return at once, and only the running load's
     * result is applied. The result is applied only while the same subject is still signed in.
     */
    private fun cargarNotificaciones(avisoParaAbrir: String?) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val subject = autenticado.snapshot?.session?.subject ?: return
        if (notificacionesState.cargando) return
        // The previous inbox stays visible during the load. Only the flag and the error change.
        notificacionesState = notificacionesState.copy(cargando = true, error = null)
        notificacionesExecutor.execute {
            // A repository is created per load for the subject captured before the task was
            // queued.
            val resultado = runCatching { NotificacionesRepository(this, subject).listar() }
            runOnUiThread {
                if (isDestroyed ||
                    (screen as? AuthScreen.Authenticated)?.snapshot?.session?.subject != subject
                ) return@runOnUiThread
                // A success replaces the whole state with a new one built from the inbox. A
                // failure keeps the previous inbox and sets an error.
                notificacionesState = resultado.fold(
                    onSuccess = { NotificacionesState(bandeja = it) },
                    onFailure = {
                        notificacionesState.copy(
                            cargando = false,
                            error = "No se pudieron cargar las notificaciones. Vuelve a intentarlo.",
                        )
                    },
                )
                // The notice is followed only when the reloaded inbox contains that id and the
                // notice has exactly one destination. With zero or two destinations, the inbox is
                // simply left open.
                avisoParaAbrir?.let { idAviso ->
                    resultado.getOrNull()?.avisos.orEmpty().firstOrNull {
                        it.id == idAviso
                    }?.destinos.orEmpty().singleOrNull()
                        ?.let(::abrirDestinoAviso)
                }
            }
        }
    }

    /**
     * Marks a notice as read in the background. On success the whole inbox is reloaded, so the
     * read state comes from the server. On failure only an error is set.
     */
    fun marcarAvisoLeido(aviso: AvisoNordaza) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val subject = autenticado.snapshot?.session?.subject ?: return
        notificacionesExecutor.execute {
            val resultado = runCatching {
                NotificacionesRepository(this, subject).leida(aviso.id)
            }
            runOnUiThread {
                if (isDestroyed ||
                    (screen as? AuthScreen.Authenticated)?.snapshot?.session?.subject != subject
                ) return@runOnUiThread
                if (resultado.isSuccess) cargarNotificaciones() else {
                    notificacionesState = notificacionesState.copy(
                        error = "No se pudo actualizar este aviso. Vuelve a intentarlo.",
                    )
                }
            }
        }
    }

    fun solicitarPush() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Older versions, or an
        // already granted permission, go straight to activarPush.
        val necesitaPermiso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        if (necesitaPermiso) permisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        else activarPush()
    }

    /**
     * Enables push for the current subject. The asynchronous answer is applied only while that
     * same subject is still signed in.
     */
    private fun activarPush() {
        val subject = (screen as? AuthScreen.Authenticated)
            ?.snapshot?.session?.subject ?: return
        // A previous error is cleared before asking, so only a new failure shows a message.
        notificacionesState = notificacionesState.copy(error = null)
        NotificacionesPush.habilitar(this, subject) { activo ->
            runOnUiThread {
                if (isDestroyed ||
                    (screen as? AuthScreen.Authenticated)?.snapshot?.session?.subject != subject
                ) return@runOnUiThread
                pushActivo = activo
                if (!activo) notificacionesState = notificacionesState.copy(
                    error = "No se pudieron activar los avisos. Vuelve a intentarlo.",
                )
            }
        }
    }

    /**
     * Opens a notice's destination. The checks run in order: busy forms block everything,
     * candidate destinations open an external link, the organization must still be in the user's
     * list, a destination with a link opens it externally, and otherwise the organization is
     * selected and procesos is opened.
     */
    fun abrirDestinoAviso(destino: DestinoAviso) {
        val actual = screen as? AuthScreen.Authenticated ?: return
        // Unsaved work counts as busy: the guided start, a puesto being created or viewed, the
        // vacante form, or a pending procesos operation. Navigating away would discard it, so the
        // user is asked to finish first.
        val inicioOcupado = inicioState != null || puestoState?.screen in setOf(
            PuestoMaestroScreen.CREATE,
            PuestoMaestroScreen.DETAIL,
        ) || (vacanteState?.pantalla == PantallaVacante.FORMULARIO) ||
            (procesosState?.tieneOperacionPendiente == true)
        // The agenda also counts as busy while it is being edited, has a pending change, or is
        // loading.
        val agendaOcupada = procesosState?.agendaEntrevistas?.let {
            it.editando || it.pendiente != null || it.cargando
        } == true
        val entrevistaOcupada = procesosState?.entrevistaEstructurada != null
        val compromisoOcupado = procesosState?.ofertaContrato != null
        if (inicioOcupado || agendaOcupada || entrevistaOcupada || compromisoOcupado) {
            notificacionesState = notificacionesState.copy(
                error = "Termina o guarda el formulario y vuelve al inicio antes de abrir este proceso.",
            )
            return
        }
        // Candidate destinations skip the organization check entirely. A missing link ends the
        // call without any message.
        if (destino.rol == "CANDIDATO") {
            val enlace = enlaceDestinoAviso(destino) ?: return
            // The panel closes only after the link opens. A failure to open keeps it visible with
            // an error.
            val apertura = runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(enlace))) }
            if (apertura.isSuccess) verNotificaciones = false
            if (apertura.isFailure) notificacionesState = notificacionesState.copy(
                error = "No se pudo abrir el acceso a la entrevista.",
            )
            return
        }
        // An organization result that is not Ready gives an empty list, so the notice reports the
        // organization as unavailable.
        val organizaciones = (actual.result as? OrganizationLoadResult.Ready)?.organizations.orEmpty()
        val objetivo = organizaciones.firstOrNull { it.id.value == destino.organizacionId }
        if (objetivo == null) {
            // El aviso nunca cambia a una organización que ya no está disponible.
            notificacionesState = notificacionesState.copy(
                error = "Esta organización ya no está disponible para tu cuenta.",
            )
            return
        }
        // Un destino con enlace se abre fuera de la app sin cambiar de organización.
        val llamada = enlaceDestinoAviso(destino)
        if (llamada != null) {
            val apertura = runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(llamada)))
            }
            if (apertura.isSuccess) verNotificaciones = false
            if (apertura.isFailure) notificacionesState = notificacionesState.copy(
                error = "No se pudo abrir el enlace de la reunión.",
            )
            return
        }
        // select returns a snapshot pointing at the target organization. The organization list
        // already on screen is kept.
        val seleccionada = organizations.select(objetivo, actual.result)
        screen = actual.copy(snapshot = seleccionada)
        verNotificaciones = false
        // A destination whose vista is "entrevistas" opens interview scheduling for the process.
        // Any other value only expands the process.
        abrirProcesosParaVacante(
            vacanteId = null,
            procesoId = destino.procesoId,
            programarEntrevista = destino.vista == "entrevistas",
        )
    }

    /**
     * Closes every navigable surface but leaves the notification panel, the profile and the
     * diagnostic toggle as they are. cerrarVideo may already call closeProcesos, and the second
     * call only advances the generation again.
     */
    fun irAlInicio() {
        cerrarVideo()
        closeProcesos()
        closeVacantes()
        closePuestos()
        closeContext()
        cerrarRecorrido()
        cerrarSelectorOrganizacion()
    }

    /**
     * Returns null when not signed in, when organizations are not Ready, or when the selected id
     * is not in the list.
     */
    fun organizacionSeleccionada(): Organization? {
        val autenticado = screen as? AuthScreen.Authenticated ?: return null
        return (autenticado.result as? OrganizationLoadResult.Ready)?.organizations
            ?.firstOrNull { it.id == autenticado.snapshot.selectedOrganizationId }
    }

    // Sin permiso de gestión la acción no se ejecuta y se avisa al usuario.
    fun gestionar(action: () -> Unit) {
        // A null organization counts as lacking permission.
        if (organizacionSeleccionada()?.canManage == true) action()
        else avisoDelPie = "Tu acceso permite consultar esta organización."
    }

    /**
     * Applies a new name and role for the selected organization to the in-memory list and
     * snapshot. It does nothing unless an organization is selected and the list is Ready.
     */
    fun actualizarAccesoOrganizacion(contexto: DatosContextoOrganizacion) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val organizationId = autenticado.snapshot.selectedOrganizationId ?: return
        val ready = autenticado.result as? OrganizationLoadResult.Ready ?: return
        val organizacionesActualizadas = ready.organizations.map { organization ->
            if (organization.id != organizationId) organization
            else organization.copy(name = contexto.nombre, role = contexto.rol)
        }

        // Se sincronizan el nombre y el rol visibles; la sesión guardada sólo se
        // actualiza si sigue siendo del mismo usuario y organización.
        val snapshotActualizado = autenticado.snapshot.copy(selectedOrganizationName = contexto.nombre)
        screen = autenticado.copy(
            snapshot = snapshotActualizado,
            result = OrganizationLoadResult.Ready(organizacionesActualizadas),
        )
        // Only the name is written to the stored session, and only when the stored session has the
        // same subject and selected organization. Example: a stored session for another
        // organization is left untouched.
        val store = SecureSessionStore(this)
        val guardado = store.load()
        if (guardado?.session?.subject == snapshotActualizado.session.subject &&
            guardado.selectedOrganizationId == organizationId
        ) {
            store.save(guardado.copy(selectedOrganizationName = contexto.nombre))
        }
    }

    // Sin organización seleccionada se abre el selector en su lugar.
    fun abrirOrganizacion(compartir: Boolean = false) {
        // Any open surface is closed before the panel shows. Sharing is shown only when it was
        // requested and the user owns the selected organization.
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        if (autenticado.snapshot.selectedOrganizationId == null) {
            abrirSelectorOrganizacion()
            return
        }
        irAlInicio()
        compartirVisible = compartir && organizacionSeleccionada()?.isOwner == true
        organizacionVisible = true
    }

    /**
     * Opens procesos with no vacante preselected and no process to show.
     */
    fun abrirProcesos() = abrirProcesosParaVacante(null, null, false)

    /**
     * Opens procesos and optionally applies a vacante selection and a process to show once. Each
     * is consumed on the first clean state. A constructor failure leaves an error state with no
     * controller.
     */
    private fun abrirProcesosParaVacante(
        vacanteId: String?,
        procesoId: String? = null,
        programarEntrevista: Boolean = false,
    ) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        // irAlInicio runs closeProcesos and advances procesosGeneracion, so the value captured
        // next belongs to this opening only.
        irAlInicio()
        procesosState = ProcesosState()
        val generacion = procesosGeneracion
        var vacantePorSeleccionar = vacanteId
        var procesoPorMostrar = procesoId
        // A constructor exception is turned into an error state instead of crashing. The safe call
        // to cargar then does nothing.
        procesosController = runCatching {
            ProcesosController(
                context = this,
                snapshot = autenticado.snapshot,
                publicar = { nuevo ->
                    runOnUiThread {
                        if (generacion == procesosGeneracion) {
                            procesosState = nuevo
                            // The requested process is consumed on the first state that is neither
                            // loading nor in error, whether or not it is found. Example: "p1" is
                            // not in the list, so it is cleared and the full list stays.
                            procesoPorMostrar?.let { id ->
                                if (!nuevo.cargando && nuevo.error == null) {
                                    // El proceso pedido se muestra una sola vez; si
                                    // ya no existe queda la lista completa.
                                    procesoPorMostrar = null
                                    if (nuevo.procesos.any { it.procesoId == id }) {
                                        if (programarEntrevista) {
                                            // programarEntrevista chooses between opening
                                            // scheduling and just expanding the process.
                                            procesosController?.programar(id)
                                        } else {
                                            procesosController?.expandir(id)
                                        }
                                    }
                                }
                            }
                            // The vacante is selected only when no request is pending either, so
                            // it waits longer than the process id.
                            vacantePorSeleccionar?.let { id ->
                                if (!nuevo.cargando && nuevo.error == null && nuevo.solicitudPendiente == null) {
                                    vacantePorSeleccionar = null
                                    procesosController?.seleccionarVacante(id)
                                }
                            }
                        }
                    }
                },
                onLoginRequired = {
                    runOnUiThread {
                        // A login required by a controller that is still current closes every
                        // surface before showing Login.
                        if (generacion == procesosGeneracion) {
                            irAlInicio()
                            screen = AuthScreen.Login
                        }
                    }
                },
                // Sin permiso de gestión los procesos se abren en solo lectura.
                readOnly = organizacionSeleccionada()?.canManage != true,
            )
        }.getOrElse {
            procesosState = ProcesosState(
                cargando = false,
                error = "No se pudieron abrir tus procesos. Vuelve al inicio e inténtalo nuevamente.",
            )
            null
        }
        procesosController?.cargar()
    }

    /**
     * From the plain list the user goes home. From any deeper view the controller steps back one
     * level.
     */
    fun volverDeProcesos() {
        // En la lista, sin agenda ni resultados abiertos, volver lleva al inicio.
        val estado = procesosState
        if (estado?.pantalla == PantallaProcesos.LISTA &&
            estado.agendaEntrevistas == null &&
            estado.resultadosEntrevistas == null
        ) {
            irAlInicio()
        } else {
            procesosController?.volver()
        }
    }

    private fun closeProcesos() {
        // The generation is advanced before closing, so publications still in flight from this
        // controller are dropped.
        procesosGeneracion++
        procesosController?.close()
        procesosController = null
        procesosState = null
        // With no procesos controller left, the video flow no longer owns one.
        videoTieneControladorPropio = false
    }

    /**
     * Replaces any existing selector. The generation captured after that close guards every
     * callback of the new controller.
     */
    fun abrirSelectorOrganizacion() {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        cerrarSelectorOrganizacion()
        val generacion = selectorGeneracion
        selectorController = OrganizacionSelectorController(
            activity = this, initialSnapshot = autenticado.snapshot,
            publish = { nuevo -> runOnUiThread { if (generacion == selectorGeneracion) selectorState = nuevo } },
            didSelect = { seleccion, organizaciones ->
                runOnUiThread {
                    // Choosing an existing organization does not start the guided tour. Creating
                    // one (didCreate) does.
                    if (generacion == selectorGeneracion) seleccionarOrganizacion(seleccion, organizaciones, false)
                }
            },
            loginRequired = {
                runOnUiThread {
                    if (generacion == selectorGeneracion) { irAlInicio(); screen = AuthScreen.Login }
                }
            },
            didCreate = { creada, organizaciones ->
                runOnUiThread {
                    if (generacion == selectorGeneracion) seleccionarOrganizacion(creada, organizaciones, true)
                }
            },
        )
        // The controller's initial state is shown immediately, before cargar publishes anything.
        selectorState = selectorController?.state
        selectorController?.cargar()
    }

    /**
     * Uses the list passed in when one is given, and otherwise keeps the current result.
     */
    internal fun seleccionarOrganizacion(
        seleccion: Organization,
        organizaciones: List<Organization>? = null,
        iniciarTrasCreacion: Boolean = false,
    ) {
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val result = organizaciones?.let { OrganizationLoadResult.Ready(it) } ?: autenticado.result
        irAlInicio()
        // Advancing the generation and invalidating loads stop a pending organizations.load from
        // showAuthenticated from overwriting this selection.
        organizacionesGeneracion++
        organizations.invalidateLoads()
        val snapshot = organizations.select(seleccion, result)
        // screen is set before iniciarRecorrido, because the tour checks ownership through
        // organizacionSeleccionada, which reads screen.
        screen = autenticado.copy(snapshot = snapshot, result = result)
        if (iniciarTrasCreacion) iniciarRecorrido(snapshot, forzar = false)
    }

    fun cerrarSelectorOrganizacion() {
        // Advanced before closing, so late selector callbacks are ignored.
        selectorGeneracion++
        selectorController?.close()
        selectorController = null
        selectorState = null
    }

    fun avisarPendiente() {
        // Placeholder footer text shown for actions without a screen.
        avisoDelPie = "Pendiente de desarrollo"
    }

    // Mensajes, invitaciones, perfil y empleo aún no tienen pantalla propia.
    fun abrirMensajes() = avisarPendiente()
    /**
     * Same placeholder notice as abrirMensajes.
     */
    fun abrirInvitaciones() = avisarPendiente()
    fun crearPerfil() = avisarPendiente()
    fun conseguirEmpleo() = avisarPendiente()

    fun cerrarAvisoDelPie() {
        avisoDelPie = null
    }

    fun goBackToDiagnosis() {
        // Each call flips the flag, so two calls restore the previous view.
        mostrarDiagnostico = !mostrarDiagnostico
    }

    // Se descarta la videollamada que esperaba un nuevo inicio de sesión.
    fun cancelarFirmaVideo() {
        // Cleared before closing, so the call cannot resume after the next sign-in.
        videoRetorno = null
        cerrarVideo()
    }

    /**
     * Plain inventory: no puesto to complete and no create form.
     */
    fun openPuestos(): Unit = abrirPuestos(null, false)

    /**
     * Opens the puestos inventory and optionally completes a known puesto or opens the create
     * form. Requesting a new puesto without manage permission stops before anything closes.
     */
    fun abrirPuestos(
        completarId: String?,
        crearNuevo: Boolean,
    ) {
        if (crearNuevo && organizacionSeleccionada()?.canManage != true) {
            // Sin permiso de gestión los puestos sólo se consultan.
            avisoDelPie = "Tu acceso permite consultar los puestos."
            return
        }
        // These closes run before the authentication check, so they take effect even when the
        // method then returns.
        closeProcesos()
        cerrarRecorrido()
        cerrarSelectorOrganizacion()
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        avisoDelPie = null
        // The name of the puesto to complete is looked up in the vacante state before
        // closeVacantes clears it. The sources are tried in order: the vacante's puesto list, the
        // preparation description, then the saved description.
        val descripcionConocida = vacanteState?.puestos?.firstOrNull {
            it.puestoId == completarId
        }?.nombre ?: vacanteState?.preparacion?.descripcion
            ?.takeIf { it.puestoId == completarId }?.nombre
            ?: vacanteState?.guardada?.descripcion?.takeIf { it.puestoId == completarId }?.nombre
        puestoParaCompletar = completarId
        // A fallback identity is built only when a name was found and an organization is selected.
        // Otherwise it stays null.
        identidadPuestoParaCompletar = completarId?.let { id ->
            descripcionConocida?.let {
                PuestoMaestro(
                    PuestoId(id),
                    autenticado.snapshot.selectedOrganizationId ?: return@let null,
                    it,
                )
            }
        }
        crearPuestoParaVacante = crearNuevo
        closeVacantes()
        closeContext()
        closePuestos()
        // A constructor failure shows an error state with the organization name, and the method
        // stops without creating the hierarchy controller.
        puestoController = runCatching {
            PuestoMaestroController(this, autenticado.snapshot)
        }.getOrElse {
            puestoState = PuestoMaestroState(
                selectedOrganizationName = autenticado.snapshot.selectedOrganizationName.orEmpty(),
                errorCause = it.message,
            )
            null
        }
        val owner = puestoController ?: return
        jerarquiaState = JerarquiaPantalla()
        // The hierarchy graph loads alongside the inventory. publishPuestos reloads it when the
        // inventory contains puestos the graph does not know.
        jerarquiaController = JerarquiaPuestosController(
            this, autenticado.snapshot,
            { jerarquiaState = it },
        ).also(JerarquiaPuestosController::cargar)
        owner.load { value ->
            runOnUiThread {
                // Checked by identity, so an inventory load from a controller replaced in the
                // meantime is discarded.
                if (puestoController === owner) publishPuestos(value)
            }
        }
    }

    fun abrirVacantes(
        puestoId: String? = null,
        revision: Long? = null,
    ) {
        // Preparing a vacante from a puesto needs manage permission. Only browsing vacantes is
        // allowed without it.
        if (puestoId != null && organizacionSeleccionada()?.canManage != true) {
            avisoDelPie = "Tu acceso permite consultar las vacantes."
            return
        }
        closeProcesos()
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        closeVacantes()
        closeContext()
        closePuestos()
        cerrarRecorrido()
        cerrarSelectorOrganizacion()
        avisoDelPie = null
        vacanteState = VacanteState()
        // Read after closeVacantes has advanced the counter, so only this controller's callbacks
        // pass.
        val generacion = vacanteGeneracion
        vacanteController = runCatching {
            VacanteController(
                context = this,
                snapshot = autenticado.snapshot,
                publicar = { nuevo ->
                    runOnUiThread {
                        // Late states from an earlier vacantes controller are ignored.
                        if (generacion == vacanteGeneracion) vacanteState = nuevo
                    }
                },
                onLoginRequired = {
                    runOnUiThread {
                        if (generacion == vacanteGeneracion) {
                            // Closes vacantes before showing Login.
                            closeVacantes()
                            screen = AuthScreen.Login
                        }
                    }
                },
                onCompletarPuesto = { id ->
                    runOnUiThread {
                        // Moves to the puestos surface to complete that puesto. abrirPuestos
                        // closes vacantes after reading its state.
                        if (generacion == vacanteGeneracion) abrirPuestos(id, false)
                    }
                },
                onPrepararProceso = { puestoId ->
                    runOnUiThread {
                        if (generacion == vacanteGeneracion) {
                            // The id the controller reports is passed as the vacante to select
                            // once procesos finishes loading.
                            abrirProcesosParaVacante(puestoId, null, false)
                        }
                    }
                },
                readOnly = organizacionSeleccionada()?.canManage != true,
            )
        }.getOrElse {
            vacanteState = VacanteState(
                cargando = false,
                error = "No se pudo abrir la creación de vacantes. Vuelve a Mis Puestos e inténtalo nuevamente.",
            )
            null
        }
        val controller = vacanteController ?: return
        // With a puesto the controller prepares a new vacante at the given revision. Without one
        // it loads the list.
        if (puestoId != null) controller.preparar(puestoId, revision)
        else controller.cargar()
    }

    /**
     * Going back from vacantes opens the plain puestos inventory.
     */
    fun volverDeVacante() = openPuestos()

    private fun closeVacantes() {
        // Advanced before closing, so late callbacks are dropped.
        vacanteGeneracion++
        vacanteController?.close()
        vacanteController = null
        vacanteState = null
    }

    /**
     * Starts the guided tour after closing any previous one. With a selected organization only its
     * owner gets the tour. InicioGuiado.iniciarTrasInventario must also agree.
     */
    fun iniciarRecorrido(snapshot: SessionSnapshot, forzar: Boolean = false) {
        cerrarRecorrido()
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        // Con una organización elegida, el recorrido sólo se ofrece a su dueño.
        if (snapshot.selectedOrganizationId != null &&
            organizacionSeleccionada()?.isOwner != true
        ) return
        if (!InicioGuiado.iniciarTrasInventario(autenticado.result, snapshot)) return
        // Every callback below accepts a call only while this generation is current and the
        // signed-in subject and selected organization still match the tour.
        val generacion = inicioGeneracion
        // A var shared by the callbacks, so that creating an organization can move the tour to
        // that organization.
        var organizacionDelRecorrido = snapshot.selectedOrganizationId
        inicioController = InicioGuiadoController(
            activity = this,
            snapshot = snapshot,
            publish = { nuevo ->
                if (generacion == inicioGeneracion &&
                    (screen as? AuthScreen.Authenticated)?.let { vigente ->
                        vigente.snapshot?.session?.subject == snapshot.session.subject &&
                            vigente.snapshot.selectedOrganizationId == organizacionDelRecorrido
                    } == true
                ) inicioState = nuevo
            },
            abrirPuestos = {
                if (generacion == inicioGeneracion &&
                    (screen as? AuthScreen.Authenticated)?.let { vigente ->
                        vigente.snapshot?.session?.subject == snapshot.session.subject &&
                            vigente.snapshot.selectedOrganizationId == organizacionDelRecorrido
                    } == true
                ) {
                    // Si no hay puestos todavía, se abre directamente el alta.
                    crearSiNoHayPuestos = true
                    // The flag makes publishPuestos open the create form if the inventory turns
                    // out to be empty.
                    openPuestos()
                }
            },
            loginRequired = {
                if (generacion == inicioGeneracion &&
                    (screen as? AuthScreen.Authenticated)?.let { vigente ->
                        vigente.snapshot?.session?.subject == snapshot.session.subject &&
                            vigente.snapshot.selectedOrganizationId == organizacionDelRecorrido
                    } == true
                ) {
                    cerrarRecorrido()
                    // The tour is closed before showing Login.
                    screen = AuthScreen.Login
                }
            },
            organizationReady = { creada, organizacion ->
                if (generacion == inicioGeneracion &&
                    (screen as? AuthScreen.Authenticated)?.let { vigente ->
                        vigente.snapshot?.session?.subject == snapshot.session.subject &&
                            vigente.snapshot.selectedOrganizationId == organizacionDelRecorrido
                    } == true
                ) {
                    // Updated before screen changes. Example: a tour started with no organization
                    // (null) receives organization X here, and later callbacks compare X with X
                    // and keep working.
                    organizacionDelRecorrido = creada.selectedOrganizationId
                    screen = AuthScreen.Authenticated(
                        creada,
                        OrganizationLoadResult.Ready(listOf(organizacion)),
                    )
                }
            },
            reloadOrganizations = {
                if (generacion == inicioGeneracion &&
                    (screen as? AuthScreen.Authenticated)?.let { vigente ->
                        vigente.snapshot?.session?.subject == snapshot.session.subject &&
                            vigente.snapshot.selectedOrganizationId == organizacionDelRecorrido
                    } == true
                ) {
                    // Se recarga la sesión guardada si sigue siendo del mismo usuario.
                    SecureSessionStore(this).load()?.takeIf {
                        // showAuthenticated closes this tour and reloads everything, and may start
                        // a new tour if the inventory allows.
                        it.session.subject == snapshot.session.subject
                    }?.let(::showAuthenticated)
                }
            },
        )
        // forzar is passed through to the controller.
        inicioController?.cargar(forzar)
    }

    fun cerrarRecorrido() {
        // Advanced before closing, so callbacks from the closed tour fail their check.
        inicioGeneracion++
        inicioController?.close()
        inicioController = null
        inicioState = null
    }

    /**
     * Only hides the organization panels. No controller is involved.
     */
    private fun closeContext() {
        organizacionVisible = false
        compartirVisible = false
    }

    /**
     * Saves a hierarchy choice for a puesto. Without manage permission it shows a notice and saves
     * nothing.
     */
    fun guardarJerarquia(
        id: String,
        choice: EleccionJerarquia,
        done: () -> Unit,
    ) {
        if (organizacionSeleccionada()?.canManage != true) {
            avisoDelPie = "Tu acceso permite consultar la jerarquía."
            return
        }
        // The safe call skips the save when the hierarchy controller is closed, and done is not
        // called in that case.
        jerarquiaController?.guardar(id, choice) {
            // The caller's done runs first. The inventory is then reloaded only while its list is
            // the visible screen.
            done()
            // Con el inventario visible se recarga para reflejar la nueva jerarquía.
            if (puestoState?.screen == PuestoMaestroScreen.LIST) puestoController?.load(::publishPuestos)
        }
    }

    internal fun publishPuestos(value: PuestoMaestroState) {
        // Runs inline when already on the UI thread and is posted otherwise, so background loads
        // can call it directly.
        runOnUiThread {
            // Si hay puestos que el grafo aún no conoce, se recarga la jerarquía.
            val necesitaOtroGrafo = !value.busy && value.errorCause == null &&
                value.puestos.isNotEmpty() && !value.puestos.all { puesto ->
                    jerarquiaState.grafo?.puestos.orEmpty().any {
                        // A graph reload is requested when any loaded puesto is missing from the
                        // graph. Example: the inventory has A and B but the graph knows only A, so
                        // the graph reloads.
                        it.puestoId == puesto.puestoId.value
                    }
                }
            if (necesitaOtroGrafo) jerarquiaController?.cargar()
            // A login required by the inventory closes puestos and shows Login. The pending
            // intents are then left as they are.
            if (value.loginRequired) {
                closePuestos()
                screen = AuthScreen.Login
            } else if (
                !value.busy && value.errorCause == null &&
                (crearPuestoParaVacante || puestoParaCompletar != null)
            ) {
                // The pending intents are copied and then cleared together, so they apply exactly
                // once.
                val id = puestoParaCompletar
                val crear = crearPuestoParaVacante
                val conocida = identidadPuestoParaCompletar
                puestoParaCompletar = null
                crearPuestoParaVacante = false
                crearSiNoHayPuestos = false
                identidadPuestoParaCompletar = null
                // A loaded puesto with that id is preferred over the fallback identity taken from
                // the vacante state.
                val nuevo = value.puestos.firstOrNull { it.puestoId.value == id } ?: conocida
                // Estas intenciones se consumen con el primer estado cargado; si
                // el puesto pedido ya no existe queda el inventario con un aviso.
                mostrarPuestos(
                    when {
                        // The create request takes precedence over completing a puesto.
                        crear -> puestoController?.showCreate()
                        nuevo != null -> puestoController?.select(nuevo)
                        else -> value.copy(
                            avisoPuesto =
                                "Ese puesto ya no está disponible. Selecciona otro o crea uno nuevo.",
                        )
                    }
                )
            } else if (crearSiNoHayPuestos && !value.busy && value.errorCause == null) {
                // Consumed on the first clean state. With an empty inventory the create form
                // opens, and otherwise the list is shown as loaded.
                crearSiNoHayPuestos = false
                mostrarPuestos(
                    if (value.puestos.isEmpty()) puestoController?.showCreate() else value
                )
            } else {
                // Loading states, errors and plain reloads are shown as they are.
                mostrarPuestos(value)
            }
        }
    }

    // El aviso de salida de la captura se muestra sobre la lista de puestos.
    internal fun mostrarPuestos(value: PuestoMaestroState?) {
        // The exit notice is laid over every list state until a non-list screen is shown.
        puestoState = if (
            value?.screen == PuestoMaestroScreen.LIST && capturaAvisoSalida != null
        ) value.copy(avisoPuesto = capturaAvisoSalida)
        else value
        if (value?.screen != PuestoMaestroScreen.LIST) capturaAvisoSalida = null
        // The description form follows the shown puesto state, and a null state closes it through
        // the coordinator.
        descripcionState = descripcionCoordinator.seguirA(value)
        val maestro = value?.takeIf { it.screen == PuestoMaestroScreen.DETAIL }
            ?.selected
        // The capture is rebuilt only when the detail shows a different puesto. Showing the same
        // puesto again keeps the open capture and its edits.
        if (maestro != null && capturaPuestoId != maestro.puestoId.value) {
            capturaController?.close()
            capturaPuestoId = maestro.puestoId.value
            // El resumen se abre si la descripción ya está completa según el
            // inventario o la jerarquía.
            capturaAbrirResumen = value?.descripcionLista?.get(maestro.puestoId) == true ||
                jerarquiaState.grafo?.puestos
                    ?.firstOrNull { it.puestoId == maestro.puestoId.value }
                    ?.descripcionCompleta == true
            // The capture state is reset before the controller is created, so the previous
            // puesto's capture does not flash on screen.
            capturaState = CapturaPantalla()
            val vigente = (screen as? AuthScreen.Authenticated)
                ?.snapshot
                ?: return
            // The capture is read-only without manage permission.
            capturaController = CapturaPuestoController(
                this,
                vigente,
                maestro.puestoId.value,
                organizacionSeleccionada()?.canManage != true,
            ) { capturaState = it }
            capturaController?.cargar()
        }
    }

    /**
     * Leaves the capture and returns to the puestos list.
     */
    fun salirDeCaptura() = cerrarCaptura(alInicio = false)

    // Acciones de la captura: dictar el relato, salir tras confirmar y consultar vacantes.
    fun capturaAbrir() = dictarNota()
    /**
     * Same as salirDeCaptura.
     */
    fun capturaCerrar() = salirDeCaptura()
    /**
     * Opens the vacantes list with no puesto.
     */
    fun capturaVacantes() = abrirVacantes()

    fun marcarCapturaJerarquiaIniciada() {
        // Makes editorJerarquiaContent draw the map once a graph exists.
        mapaJerarquiaVisible = true
    }

    /** El mapa de la jerarquía abre el puesto que se toque. */
    @Composable
    fun editorJerarquiaContent() {
        // Draws nothing while the map is hidden or the graph has not loaded.
        val grafo = jerarquiaState.grafo
        if (!mapaJerarquiaVisible || grafo == null) return
        Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().padding(16.dp).testTag("jerarquia-mapa")) {
            TextButton({ mapaJerarquiaVisible = false }, Modifier.testTag("jerarquia-mapa-cerrar")) { Text("Cerrar mapa") }
            // Only ids present in the loaded inventory open a puesto. Tapping any other node does
            // nothing and the map stays open.
            JerarquiaMapa(grafo) { id ->
                puestoState?.puestos?.firstOrNull { it.puestoId.value == id }?.let { puesto ->
                    mapaJerarquiaVisible = false
                    mostrarPuestos(puestoController?.select(puesto))
                }
            }
        } }
    }

    /**
     * Delegates to ImportacionPdfContent.
     */
    @Composable
    fun captacionContent() = ImportacionPdfContent()

    // Con cambios pendientes o un guardado en curso, el controlador decide
    // cuándo se puede salir.
    fun cerrarCaptura(alInicio: Boolean) {
        // The controller is captured here so that a late exit confirmation from a replaced capture
        // is ignored. With nothing pending and no save running, the exit happens at once.
        // Otherwise prepararSalida decides and calls back, reporting whether changes are still
        // pending on the server.
        val controller = capturaController
        val cierre = { pendienteServidor: Boolean ->
            // Una respuesta tardía de una captura ya reemplazada no puede vaciar
            // el estado de la siguiente.
            if (capturaController === controller) {
                // The notice is set before mostrarPuestos, so the list reappears with it.
                capturaAvisoSalida = if (pendienteServidor)
                    "Los últimos cambios quedaron en este dispositivo, pendientes de guardar en Nordaza. Abre el puesto para continuarlos."
                else null
                capturaController?.close()
                capturaController = null
                capturaPuestoId = null
                if (alInicio) {
                    // alInicio closes the puestos surface entirely. Otherwise the list is shown
                    // and both the inventory and the graph are reloaded.
                    closePuestos()
                    closeContext()
                } else {
                    mostrarPuestos(puestoController?.showList())
                    puestoController?.load(::publishPuestos)
                    jerarquiaController?.cargar()
                }
            }
            Unit
        }
        // The choice uses the current capture state rather than the captured controller.
        if (!capturaState.cambiosPendientes && !capturaState.guardando) cierre(false)
        else controller?.prepararSalida(cierre)
    }

    fun dictarNota() {
        // Asks the system recognizer for free-form Spanish speech. The result arrives through
        // notaDeVoz.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Cuéntame qué necesitas para este puesto")
        }
        // Sin reconocimiento de voz disponible se avisa al usuario.
        runCatching { notaDeVoz.launch(intent) }.onFailure {
            // launch throws when no activity handles speech recognition. The capture then shows
            // this notice instead.
            capturaController?.aviso(
                "Este dispositivo no tiene reconocimiento de voz disponible. Puedes escribir tu relato.",
            )
        }
    }

    /**
     * Tears down the puestos surface in order: hierarchy, then the capture after asking it to
     * save, then the puesto controller, then the description form.
     */
    internal fun closePuestos() {
        jerarquiaController?.close()
        jerarquiaController = null
        jerarquiaState = JerarquiaPantalla()
        // Se guarda la captura abierta antes de cerrarla.
        capturaController?.guardar()
        capturaController?.close()
        capturaController = null
        capturaPuestoId = null
        puestoController?.close()
        puestoController = null
        puestoState = null
        // The coordinator returns its closed state, which is then mirrored here.
        descripcionState = descripcionCoordinator.cerrar()
    }

    /**
     * Resets per-account state, shows Authenticated with organizations still Loading, and starts
     * the organization load. The same Loading-state object is returned to callers.
     */
    fun showAuthenticated(snapshot: SessionSnapshot): AuthScreen.Authenticated {
        // Cambiar de cuenta no puede arrastrar notificaciones de otro titular a
        // la nueva sesión. Se limpian antes de pedir el historial.
        cerrarVideo()
        notificacionesState = NotificacionesState()
        // Push counts as active only when it was enabled for this same subject and the permission
        // is still granted.
        pushActivo = NotificacionesPush.subjectHabilitado(this) == snapshot.session.subject &&
            NotificacionesPush.permiso(this)
        NotificacionesPush.revalidar(this, snapshot.session.subject)
        closeProcesos()
        cerrarSelectorOrganizacion()
        cerrarRecorrido()
        // Captured right after being advanced, so a later selection, logout or re-authentication
        // invalidates this load.
        organizacionesGeneracion++
        val generacion = organizacionesGeneracion
        val initial = AuthScreen.Authenticated(snapshot, OrganizationLoadResult.Loading)
        screen = initial
        // Un retorno de cuenta vinculada recibido durante la carga abre el perfil
        // si sigue pendiente para este usuario.
        cuentasVinculadasController?.close()
        // New controllers are built by abrirPerfilCuenta for the new snapshot. The old ones
        // belonged to the previous session.
        cuentasVinculadasController = null
        fotoPerfilController?.close()
        fotoPerfilController = null
        // A return that arrived during loading reopens the profile only if the pending store holds
        // an entry for this subject. The flag is consumed either way.
        if (retornoCuentaPendiente) {
            verPerfilCuenta = CuentasVinculadasPendienteStore(this)
                .leer(snapshot.session.subject) != null
            retornoCuentaPendiente = false
        }
        // A profile that was open before re-authentication is reopened with fresh controllers.
        if (verPerfilCuenta) abrirPerfilCuenta()
        organizations.load(snapshot) { attempt ->
            runOnUiThread {
                // A newer authentication, selection or logout has advanced the counter, so this
                // result is stale.
                if (generacion != organizacionesGeneracion) return@runOnUiThread
                if ((screen as? AuthScreen.Authenticated)?.snapshot?.session?.subject !=
                    snapshot.session.subject) return@runOnUiThread
                var selected = attempt.snapshot
                val ready = attempt.result as? OrganizationLoadResult.Ready
                // Keeps the previous selection if it is still in the list, otherwise picks the
                // only organization, otherwise clears it. Example: organizations A and B with
                // previous selection C clears the selection, while a single organization A selects
                // A.
                if (ready != null) {
                    val match = ready.organizations.firstOrNull {
                        it.id == selected.selectedOrganizationId
                    }
                    val single = ready.organizations.singleOrNull()
                    selected = when {
                        match != null -> organizations.select(match, attempt.result)
                        single != null -> organizations.select(single, attempt.result)
                        else -> selected.copy(selectedOrganizationId = null, selectedOrganizationName = null)
                    }
                } else if (attempt.result == OrganizationLoadResult.Empty) {
                    // Sin organizaciones no queda ninguna seleccionada en la sesión.
                    selected = selected.copy(selectedOrganizationId = null, selectedOrganizationName = null)
                    // Only the empty case writes the cleared selection to the stored session. Any
                    // other non-Ready result keeps the snapshot as it came.
                    SecureSessionStore(this).save(selected)
                }
                // The organization load can also report an expired session, which shows Login.
                screen = if (attempt.loginRequired) {
                    AuthScreen.Login
                } else {
                    AuthScreen.Authenticated(selected, attempt.result)
                }
                // Se carga sólo tras reconocer una sesión válida.
                if (!attempt.loginRequired) {
                    // Runs only for a valid session. cargarNotificaciones reads the screen that
                    // was just set.
                    cargarNotificaciones()
                    presentarAvisoPendiente()
                    recuperarVideo(selected)
                }
                // The tour starts by itself only when no surface, selector, video state or profile
                // is open, and InicioGuiado agrees for the loaded result.
                if (!attempt.loginRequired && inicioPuedeAbrirseDesdeInventario() &&
                    InicioGuiado.iniciarTrasInventario(attempt.result, selected)
                ) iniciarRecorrido(selected)
            }
        }
        return initial
    }

    // El recorrido sólo se abre por sí solo si no hay otra superficie abierta.
    private fun inicioPuedeAbrirseDesdeInventario(): Boolean =
        inicioState == null && puestoState == null && vacanteState == null &&
            procesosState == null && !organizacionVisible && selectorState == null &&
            video == null && videoClient == null && videoRetorno == null &&
            !verPerfilCuenta

    // Tras un logout no debe quedar nada de la cuenta anterior que pudiera
    // reaparecer sobre Login.
    fun logout() {
        // Clears everything tied to the account before showing Login.
        cerrarVideo()
        videoRetorno = null
        retornoCuentaPendiente = false
        // Cerrar sesión explícitamente cancela el retorno pendiente de una cuenta.
        (screen as? AuthScreen.Authenticated)?.snapshot?.session?.subject
            ?.let { CuentasVinculadasPendienteStore(this).limpiar(it) }
        // The linked-account pending entry for the current subject is cleared before this, while
        // screen still holds that subject.
        cerrarPerfilCuenta()
        NotificacionesPush.cerrarSesion(this)
        verNotificaciones = false
        notificacionesState = NotificacionesState()
        pushActivo = false
        avisoPushPendiente = null
        closeProcesos()
        cerrarSelectorOrganizacion()
        // Advancing the generation and invalidating loads stop an organization load still in
        // flight from reopening the old session.
        organizacionesGeneracion++
        organizations.invalidateLoads()
        avisoDelPie = null
        cerrarRecorrido()
        closeVacantes()
        closeContext()
        closePuestos()
        // The logout intent is obtained before the screen changes, and the browser is started
        // after Login is shown.
        val intent = oidc.logoutIntent()
        screen = AuthScreen.Login
        startActivity(intent)
    }

    override fun onDestroy() {
        // Video is closed before its executor stops. shutdownNow also interrupts a preparation in
        // progress.
        cerrarVideo()
        videoExecutor.shutdownNow()
        cuentasVinculadasController?.close()
        cuentasVinculadasController = null
        fotoPerfilController?.close()
        fotoPerfilController = null
        closeProcesos()
        cerrarSelectorOrganizacion()
        // Advanced so that an organization callback after destroy is ignored.
        organizacionesGeneracion++
        cerrarRecorrido()
        closeVacantes()
        closeContext()
        closePuestos()
        organizations.close()
        oidc.close()
        // shutdown lets queued notification tasks finish. Their UI callbacks check isDestroyed and
        // do nothing.
        notificacionesExecutor.shutdown()
        super.onDestroy()
    }

    override fun onStop() {
        // Asks the open capture to save whenever the activity leaves the foreground.
        capturaController?.guardar()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Does nothing while loading or signed out, which includes the first resume after
        // onCreate.
        val autenticado = screen as? AuthScreen.Authenticated ?: return
        val subject = autenticado.snapshot?.session?.subject ?: return
        // Sin una foto en elección, se recarga el perfil que estaba abierto.
        if (verPerfilCuenta && fotoElegidaSubject == null) abrirPerfilCuenta()
        // Recomputed because permission or push settings may have changed while the app was in the
        // background.
        pushActivo = NotificacionesPush.subjectHabilitado(this) == subject &&
            NotificacionesPush.permiso(this)
        // Refleja novedades revisadas fuera de la app; la lista previa se
        // conserva hasta recibir una respuesta nueva.
        cargarNotificaciones()
        // A notice received while paused is presented on return when it belongs to this subject.
        presentarAvisoPendiente()
    }

}
