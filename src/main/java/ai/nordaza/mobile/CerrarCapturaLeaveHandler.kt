/*
 * A callback that passes each PuestoMaestroState unchanged to MainActivity.publishPuestos, the
 * same target as GuardarJerarquiaHandler.
 */
package ai.nordaza.mobile

private class CerrarCapturaLeaveHandler(private val receiver: MainActivity) :
    (PuestoMaestroState) -> Unit {
    override fun invoke(p1: PuestoMaestroState) {
        receiver.publishPuestos(p1)
    }//invoke
}//CerrarCapturaLeaveHandler
