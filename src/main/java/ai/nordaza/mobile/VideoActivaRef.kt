package ai.nordaza.mobile

/**
 * Zero-argument reference to VideoHttp.activa; invoke throws ClassCastException unless the
 * receiver is a VideoHttp.
 */
internal class VideoActivaRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean = (this.receiver as VideoHttp).activa()
}
