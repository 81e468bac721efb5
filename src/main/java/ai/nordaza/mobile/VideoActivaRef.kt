package ai.nordaza.mobile

/**
 * Zero-argument reference to VideoHttp1042.activa; invoke throws ClassCastException unless the
 * receiver is a VideoHttp1042.
 */
internal class VideoActivaRef(private val receiver: Any) : () -> Boolean {
    override fun invoke(): Boolean = (this.receiver as VideoHttp1042).activa()
}
