package ai.nordaza.mobile

/**
 * A no-argument callback object that forwards each call to MainActivity.volverDeVacante.
 */
private class VolverDeVacanteAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.volverDeVacante()
    }//invoke
}//VolverDeVacanteAction
