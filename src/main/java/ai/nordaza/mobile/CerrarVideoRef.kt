package ai.nordaza.mobile

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to cerrarVideo1042; invoke throws ClassCastException unless the receiver
 * is a MainActivity.
 */
internal class CerrarVideoRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "cerrarVideo1042",
    "cerrarVideo1042()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as MainActivity).cerrarVideo1042()
    }
}
