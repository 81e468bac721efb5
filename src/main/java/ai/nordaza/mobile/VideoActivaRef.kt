package ai.nordaza.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to VideoHttp1042.activa; invoke throws ClassCastException unless the
 * receiver is a VideoHttp1042.
 */
internal class VideoActivaRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    VideoHttp1042::class.java,
    "activa",
    "activa()Z",
    0,
), Function0<Boolean> {
    override fun invoke(): Boolean = (this.receiver as VideoHttp1042).activa()
}
