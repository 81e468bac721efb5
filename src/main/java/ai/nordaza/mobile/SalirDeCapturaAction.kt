/*
 * Wraps a MainActivity as a no-argument function; invoking it calls salirDeCaptura.
 */
package ai.nordaza.mobile

private class SalirDeCapturaAction(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.salirDeCaptura()
    }
}
