package ai.nordaza.mobile

/**
 * A no-argument callback object that forwards each call to MainActivity.irAlInicio.
 */
private class IrAlInicioAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.irAlInicio()
    }//invoke
}//IrAlInicioAction
