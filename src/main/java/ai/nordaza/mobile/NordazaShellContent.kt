/*
 * Packs every screen slot, state holder and callback of the app shell into one object that Compose
 * can call as a plain composable lambda. Calling it draws a full-size background Surface, insets
 * it by safe drawing padding, and hands all fields unchanged to NordazaShellInterior, which does
 * the layout and routing. The class only stores the values it was built with and never updates
 * them. New values therefore reach the screen only through a new instance.
 */
package ai.nordaza.mobile

import ai.nordaza.application.DiagnosticReport
import ai.nordaza.application.OrganizationContextState
import ai.nordaza.application.OrganizationSection
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.SessionSnapshot
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

internal class NordazaShellContent(
    private val organizationContent: @Composable () -> Unit,
    private val inicioContent: @Composable () -> Unit,
    private val procesosContent: @Composable () -> Unit,
    private val vacanteContent: @Composable () -> Unit,
    private val vacanteEnfoque: Boolean,
    private val capturaContent: @Composable () -> Unit,
    private val puestoState: PuestoMaestroState,
    private val formularios: SaveableStateHolder,
    private val draftKey: String?,
    private val contextState: OrganizationContextState,
    private val descripcion: DescripcionPuestoFormularioState,
    private val avisoPie: String?,
    private val onHome: () -> Unit,
    private val onOpenContext: () -> Unit,
    private val onOpenPuestos: () -> Unit,
    private val onOpenProcesos: () -> Unit,
    private val onNotificaciones: () -> Unit,
    private val notificacionesNoLeidas: Int,
    private val onCreatePuesto: (String) -> Unit,
    private val onPuestoBack: () -> Unit,
    private val mostrarDiagnostico: Boolean,
    private val report: DiagnosticReport?,
    private val screen: AuthScreen,
    private val onLogin: () -> Unit,
    private val onLogout: () -> Unit,
    private val onRetryOrganizations: () -> Unit,
    private val onSelectOrganization: (Organization) -> Unit,
    private val onStartGuide: () -> Unit,
    private val onCreatePuestoFromHome: () -> Unit,
    private val onCreateVacancy: () -> Unit,
    private val onOpenAccountProfile: () -> Unit,
    private val onShareOrganization: () -> Unit,
    private val jerarquia: JerarquiaPantalla,
    private val onGuardarJerarquia: (String, EleccionJerarquia, () -> Unit) -> Unit,
    private val onReintentarJerarquia: () -> Unit,
    private val onShowCreatePuesto: () -> Unit,
    private val onCreateVacancyForPosition: (String) -> Unit,
    private val onTogglePuesto: (PuestoMaestro) -> Unit,
    private val onEditPuesto: () -> Unit,
    private val onOpenPuesto: (PuestoMaestro) -> Unit,
    private val onRetryPuestos: () -> Unit,
    private val descripcionAcciones: DescripcionPuestoAcciones,
    private val onNavigateContext: (OrganizationSection) -> Unit,
    private val onRetryContext: () -> Unit,
    private val onSaveProfile: (OrganizationProfile) -> Unit,
    private val onCreateNode: (String, String?) -> Unit,
    private val snapshot: SessionSnapshot,
    private val onChooseOrganization: () -> Unit,
    private val organizationLogoContent: @Composable () -> Unit
) : @Composable () -> Unit {
    // Must keep the @Composable annotation to override the composable invoke of the implemented
    // function type. It only emits UI and returns nothing.
    @Composable
    override fun invoke() {
        // fillMaxSize comes before safeDrawingPadding, so the background colour covers the whole
        // window, including the areas under system bars and cutouts, while the interior is inset
        // away from them. testTagsAsResourceId exposes the test tags of this subtree as resource
        // ids for UI automation tools.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .semantics { testTagsAsResourceId = true },
            color = MaterialTheme.colorScheme.background
        ) {
            // Arguments are positional, so their order must match the NordazaShellInterior
            // parameter list. Swapping two callbacks of the same type still compiles but wires the
            // wrong action.
            NordazaShellInterior(organizationContent, inicioContent, procesosContent, vacanteContent, vacanteEnfoque, capturaContent, puestoState, formularios, draftKey, contextState, descripcion, avisoPie, onHome, onOpenContext, onOpenPuestos, onOpenProcesos, onNotificaciones, notificacionesNoLeidas, onCreatePuesto, onPuestoBack, mostrarDiagnostico, report, screen, onLogin, onLogout, onRetryOrganizations, onSelectOrganization, onStartGuide, onCreatePuestoFromHome, onCreateVacancy, onOpenAccountProfile, onShareOrganization, jerarquia, onGuardarJerarquia, onReintentarJerarquia, onShowCreatePuesto, onCreateVacancyForPosition, onTogglePuesto, onEditPuesto, onOpenPuesto, onRetryPuestos, descripcionAcciones, onNavigateContext, onRetryContext, onSaveProfile, onCreateNode, snapshot, onChooseOrganization, organizationLogoContent)
        }
    }
}
