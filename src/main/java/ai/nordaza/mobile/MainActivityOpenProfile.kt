/*
 * Forwards a no-argument invocation to the activity's abrirPerfilCuenta method.
 */
package ai.nordaza.mobile

internal class MainActivityOpenProfile(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.abrirPerfilCuenta()
    }
}
