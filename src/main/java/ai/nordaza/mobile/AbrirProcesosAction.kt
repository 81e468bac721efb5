/*
 * A no-argument callback object that forwards each call to MainActivity.abrirProcesos.
 */
package ai.nordaza.mobile

private class AbrirProcesosAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.abrirProcesos()
    }//invoke
}//AbrirProcesosAction
