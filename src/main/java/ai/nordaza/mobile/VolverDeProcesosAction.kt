package ai.nordaza.mobile

/**
 * A no-argument callback object that forwards each call to MainActivity.volverDeProcesos.
 */
private class VolverDeProcesosAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.volverDeProcesos()
    }//invoke
}//VolverDeProcesosAction
