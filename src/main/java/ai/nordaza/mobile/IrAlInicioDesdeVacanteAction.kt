package ai.nordaza.mobile

/**
 * Forwards each call to MainActivity.irAlInicio, the same target as IrAlInicioAction.
 */
private class IrAlInicioDesdeVacanteAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.irAlInicio()
    }//invoke
}//IrAlInicioDesdeVacanteAction
