/*
 * Forwards a no-argument invocation to the activity's irAlInicio method.
 */
package ai.nordaza.mobile

internal class MainActivityGoHome(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.irAlInicio()
    }
}
