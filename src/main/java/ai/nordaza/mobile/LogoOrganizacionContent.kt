/*
 * Feeds LogoOrganizacionRuntime the snapshot, null unless authenticated, and whether a selected
 * organization is owned.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.LogoOrganizacionContent() {
    LogoOrganizacionRuntime(
        (screen as? AuthScreen.Authenticated)?.snapshot,
        organizacionSeleccionada()?.isOwner == true,
    )
}
