/*
 * Exposes the activity's logout as a no-argument function value for callers.
 */
package ai.nordaza.mobile

internal class MainActivityLogout(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.logout()
    }
}
