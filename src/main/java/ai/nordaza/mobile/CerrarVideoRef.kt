package ai.nordaza.mobile

/**
 * Zero-argument reference to cerrarVideo; invoke throws ClassCastException unless the receiver
 * is a MainActivity.
 */
internal class CerrarVideoRef(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as MainActivity).cerrarVideo()
    }
}
