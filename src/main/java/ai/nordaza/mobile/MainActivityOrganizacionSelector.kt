/*
 * Calls the activity's abrirSelectorOrganizacion whenever this no-argument callback is invoked.
 */
package ai.nordaza.mobile

internal class MainActivityOrganizacionSelector(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.abrirSelectorOrganizacion()
    }
}
