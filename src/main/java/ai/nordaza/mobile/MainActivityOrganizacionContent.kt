/*
 * Renders the organization runtime for one session snapshot, wiring its home, access-context and
 * selector callbacks back into the activity, each remembered per activity.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionSnapshot
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MainActivityOrganizacionContent(
    private val snapshot: SessionSnapshot,
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OrganizacionRuntime(
            snapshot = snapshot,
            compartirVisible = activity.compartirVisible,
            onGoHome = remember(activity) {
                {
                    activity.irAlInicio()
                    // The screen is read at call time, after irAlInicio, so no snapshot is
                    // captured; it is reshown only if that screen is Authenticated.
                    val current = activity.screen as? AuthScreen.Authenticated
                    current?.let { authenticated -> activity.showAuthenticated(authenticated.snapshot) }
                }
            },
            onAccessContextChanged = remember(activity) { MainActivityOrganizacionAccessUpdate(activity) },
            onOpenOrganizationSelector = remember(activity) { MainActivityOrganizacionSelector(activity) },
        )
    }
}
