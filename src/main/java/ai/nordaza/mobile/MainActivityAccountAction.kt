/*
 * Wraps the activity's logout as a no-argument callback object.
 */
package ai.nordaza.mobile

internal class MainActivityAccountAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.logout()
    }
}
