/*
 * A callback that passes each PuestoMaestroState unchanged to MainActivity.publishPuestos, the
 * same target as CerrarCapturaLeaveHandler.
 */
package ai.nordaza.mobile

private class GuardarJerarquiaHandler(private val receiver: MainActivity) :
    (PuestoMaestroState) -> Unit {
    override fun invoke(p1: PuestoMaestroState) {
        receiver.publishPuestos(p1)
    }//invoke
}//GuardarJerarquiaHandler
