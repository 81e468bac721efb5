/*
 * An internal no-argument callback that forwards each call to MainActivity.avisarPendiente.
 */
package ai.nordaza.mobile

internal class AvisarPendienteAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.avisarPendiente()
    }//invoke
}//AvisarPendienteAction
