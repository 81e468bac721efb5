/*
 * Connects the organization screen to its controller. The composable holds the screen state and
 * builds a controller that writes each new state back through a callback. It loads when the
 * controller appears, closes it when it leaves, and forwards every surface action to a controller
 * method.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionSnapshot
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * The organization page for the session's selected organization: one controller per subject and
 * organization, loaded when shown and closed when left. The name and role the server reports are
 * handed to onAccessContextChanged.
 */
@Composable
internal fun OrganizacionRuntime(
    snapshot: SessionSnapshot,
    compartirVisible: Boolean,
    onGoHome: () -> Unit,
    onAccessContextChanged: (DatosContextoOrganizacion) -> Unit,
    onOpenOrganizationSelector: () -> Unit,
) {
    val context = LocalContext.current
    val subject = snapshot.session.subject
    val organizationId = snapshot.selectedOrganizationId
    // Keyed by subject and organization, so switching either one drops the old state and restarts
    // from the loading defaults.
    var state by remember(subject, organizationId) { mutableStateOf(OrganizacionState()) }
    val controller = remember(subject, organizationId) {
        OrganizacionController(context, snapshot, { state = it })
    }
    // The effect is keyed on the controller, so replacing it disposes the old effect, closing the
    // old controller, before cargar runs on the new one.
    DisposableEffect(controller) {
        controller.cargar()
        onDispose { controller.close() }
    }
    val contexto = state.contexto
    // Reruns only when the name or role changes, so other state updates do not report the same
    // context again. A null context reports nothing.
    LaunchedEffect(contexto?.nombre, contexto?.rol) { contexto?.let(onAccessContextChanged) }
    OrganizacionSurface(
        state = state,
        compartir = compartirVisible,
        onExit = onGoHome,
        onRefresh = controller::cargar,
        onRetrySave = controller::reintentarGuardado,
        onSaveContext = controller::guardarContexto,
        onSaveNode = controller::guardarNodo,
        onDeleteNode = controller::eliminarNodo,
        onInvite = controller::invitar,
        onInvitation = controller::invitacion,
        onRevoke = controller::revocarColaborador,
        logo = { LogoOrganizacionRuntime(snapshot, contexto != null && accesoOrganizacion(contexto.rol, "logo")) },
        onChooseOrganization = onOpenOrganizationSelector,
    )
}
