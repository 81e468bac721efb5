/*
 * Forwards each invocation to the activity's openPuestos as a plain callback.
 */
package ai.nordaza.mobile

internal class MainActivityOpenPuestos(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openPuestos()
    }
}
