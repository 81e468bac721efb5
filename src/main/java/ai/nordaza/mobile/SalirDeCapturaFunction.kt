/*
 * Adapts MainActivity.salirDeCaptura into a no-argument function value holding that activity.
 */
package ai.nordaza.mobile

private class SalirDeCapturaFunction(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.salirDeCaptura()
    }
}
