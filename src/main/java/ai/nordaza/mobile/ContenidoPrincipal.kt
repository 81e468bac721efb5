/*
 * Builds the activity's root UI from the state held on the MainActivity receiver. It first
 * registers the back-button handlers. It then passes the current screen, the report and each
 * feature's state to NordazaShell, with callbacks that route into activity methods. Optional slots
 * (organization, processes, guided start, vacancy) receive content only when their state is
 * present or visible, and receive null otherwise. After the shell it emits overlays for the
 * organization selector, the notification inbox, video recording and the account profile, each
 * gated by its own state.
 */
package ai.nordaza.mobile

import ai.nordaza.application.DiagnosticReport
import ai.nordaza.application.OrganizationSection
import ai.nordaza.mobile.ui.theme.NordazaTheme
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Contenido principal de [MainActivity]: botón atrás, shell de la aplicación y capas superpuestas. */
@Composable
internal fun MainActivity.ContenidoPrincipal(report: DiagnosticReport) {
    // Applies only on the job detail screen, where back leaves the capture. When several handlers
    // are enabled at once, the one registered later takes precedence, so the order of these four
    // sets the priority: organization view first, then processes, then vacancy, then capture
    // detail.
    BackHandler(enabled = puestoState?.screen == PuestoMaestroScreen.DETAIL, onBack = { salirDeCaptura() })
    BackHandler(enabled = vacanteState != null, onBack = { volverDeVacante() })
    BackHandler(enabled = procesosState != null, onBack = { volverDeProcesos() })
    // Declared last, so while the organization view is visible, back goes home even if the vacancy
    // or process handlers are also enabled.
    BackHandler(enabled = organizacionVisible, onBack = { irAlInicio() })
    // The wrappers built with remember(this) keep the same callback instances across
    // recompositions as long as the activity is the same. Contact, management and plan callbacks
    // all end in abrirOrganizacion. The profile selection opens it only for owners.
    NordazaShell(
        screen = screen,
        report = report,
        onSignIn = { authorization.launch(oidc.authorizationIntent()) },
        onBackToDiagnosic = ::goBackToDiagnosis,
        onDeviceSetupCompleted = {
            (screen as? AuthScreen.Authenticated)?.snapshot?.let(::showAuthenticated)
        },
        onOrganizationSelected = { organization -> seleccionarOrganizacion(organization) },
        jerarquiaEstado = jerarquiaState,
        puestoEstado = puestoState,
        onAbrirOrganizacion = { abrirOrganizacion() },
        onContactar = { abrirOrganizacion() },
        onVolverInicio = ::irAlInicio,
        organizacionContent = if (organizacionVisible) {
            ((screen as? AuthScreen.Authenticated)?.snapshot)?.let { snapshot ->
                @Composable { ContenidoOrganizacion(snapshot) }
            }
        } else null,
        onSeccionOrganizacion = { if (it == OrganizationSection.HOME) irAlInicio() else abrirOrganizacion() },
        onGestionarOrganizacion = { abrirOrganizacion() },
        onSeleccionarPerfilOrganizacion = { if (organizacionSeleccionada()?.isOwner == true) abrirOrganizacion() },
        onGestionarPlan = { _, _ -> gestionar { abrirOrganizacion() } },
        onVolverGestionPuestos = { when {
            // Back from the list closes job management, and back from detail leaves the capture.
            // Any other case, including no job state at all, asks the controller for the list
            // view. A missing controller makes mostrarPuestos receive null.
            puestoState?.screen == PuestoMaestroScreen.LIST -> closePuestos()
            puestoState?.screen == PuestoMaestroScreen.DETAIL -> salirDeCaptura()
            else -> mostrarPuestos(puestoController?.showList())
        } },
        onAbrirPuestos = {
            gestionar { mostrarPuestos(puestoController?.showCreate()) }
        },
        onAbrirVacantesOrganizacion = { abrirVacantes() },
        onBuscarVacantesOrganizacion = { termino -> abrirVacantes(termino) },
        onCrearPuesto = { nombre ->
            val organizacion = organizacionSeleccionada()
            val controlador = puestoController
            if (organizacion != null && organizacion.canManage && controlador != null) {
                // Creation needs a selected organization that can manage and an existing
                // controller. The controller is copied to a local first so the callback can
                // compare against it later.
                controlador.create(nombre) { resultado -> runOnUiThread {
                    // The result is posted to the UI thread and published only if the same
                    // controller instance is still current. A result arriving after the controller
                    // was replaced is dropped.
                    if (puestoController === controlador) publishPuestos(resultado)
                } }
            }
        },
        onDesplegarPuesto = { mostrarPuestos(puestoController?.desplegar(it)) },
        onEditarPuesto = { mostrarPuestos(puestoController?.editar()) },
        onSeleccionarPuesto = { mostrarPuestos(puestoController?.select(it)) },
        onReintentarPuestos = { puestoController?.retry(::publishPuestos) },
        onGuardarJerarquiaVacante = { id, opcion, final -> guardarJerarquia(id, opcion, final) },
        onReintentarJerarquiaVacante = { jerarquiaController?.reintentar() },
        onVerNotificaciones = { verNotificaciones = true; cargarNotificaciones() },
        noLeidasNotificaciones = notificacionesState.bandeja.noLeidas,
        onCancelarFirmaVideo = ::cancelarFirmaVideo,
        procesosContent = procesosState?.let { estado ->
            @Composable { ContenidoProcesos(estado) }
        },
        onVolverProceso = ::volverDeProcesos,
        inicioContent = inicioState?.let { estado ->
            @Composable { ContenidoInicioGuiado(estado) }
        },
        onInicioRecorrido = {
            (screen as? AuthScreen.Authenticated)?.snapshot?.let { iniciarRecorrido(it, true) }
        },
        onCapturarJerarquia = ::marcarCapturaJerarquiaIniciada,
        onAbrirPuestosDesdeInicio = { abrirPuestos(null, true) },
        descripcionEstado = descripcionState,
        avisoDelPie = avisoDelPie,
        onCerrarAvisoDelPie = ::cerrarAvisoDelPie,
        descripcionAcciones = descripcionAcciones,
        editorJerarquiaContent = { editorJerarquiaContent() },
        volverACapturarDeVacante = ::volverDeVacante,
        enPasoFormulario = vacanteState?.pantalla == PantallaVacante.FORMULARIO,
        vacanteContent = vacanteState?.let { estado ->
            @Composable { ContenidoVacante(estado) }
        },
        captacionContent = { captacionContent() },
        onReabrirOrganizacion = { abrirOrganizacion(true) },
        onAbrirMisPuestos = remember(this) { MainActivityOpenPuestos(this) },
        onAbrirProcesos = ::abrirProcesos,
        onAbrirPerfilCuenta = remember(this) { MainActivityOpenProfile(this) },
        onCerrarSesion = remember(this) { MainActivityLogout(this) },
        onElegirOrganizacion = remember(this) { MainActivityOrganizacionSelector(this) },
        mostrarDiagnostico = mostrarDiagnostico,
        firmaVideoPendiente = videoRetorno != null,
        logoContent = { LogoOrganizacionContent() },
    )
    // The selector overlay appears whenever selector state exists, with no authentication check,
    // unlike the inbox and profile overlays below.
    selectorState?.let { estado ->
        NordazaTheme {
            SelectorOrganizacion(estado)
        }
    }
    // The inbox shows only while the flag set by onVerNotificaciones is on and the screen is
    // authenticated. Its back action clears the flag, and refresh and reload go through the
    // controller when one exists.
    if (verNotificaciones && screen is AuthScreen.Authenticated) {
        NordazaTheme {
            BandejaNotificaciones(
                estado = notificacionesState,
                onVolver = { verNotificaciones = false },
                onRefrescar = { notificacionesController?.cargar() },
                onSeleccionar = { notificacion, _ -> abrirSiguientePaso(notificacion = notificacion) },
                onVolverCargar = { notificacionesController?.volver() },
            )
        }
    }
    // The video client is read into a local value so its null check stays valid for the call to
    // Video, since the property itself may change between reads.
    video?.let { binding ->
        val http = videoClient
        val snapshot = (screen as? AuthScreen.Authenticated)?.snapshot
        // Solo se muestra si la grabación pertenece a la sesión y organización actuales
        if (http != null && snapshot?.session?.subject == binding.subject &&
            snapshot?.selectedOrganizationId?.value == binding.organizacionId
        ) {
            NordazaTheme {
                Video(binding, http)
            }
        }
    }
    // The profile overlay needs both the flag and an authenticated screen. Its back action only
    // clears the flag.
    if (verPerfilCuenta && screen is AuthScreen.Authenticated) {
        NordazaTheme {
            PerfilCuentaScreen(onBack = { verPerfilCuenta = false })
        }
    }
}
