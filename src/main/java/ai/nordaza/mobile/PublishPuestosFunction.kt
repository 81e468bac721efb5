/*
 * Adapts MainActivity.publishPuestos into a one-argument function, passing each PuestoMaestroState
 * straight through.
 */
package ai.nordaza.mobile

private class PublishPuestosFunction(
    private val receiver: MainActivity
) : (PuestoMaestroState) -> Unit {
    override fun invoke(p1: PuestoMaestroState) {
        receiver.publishPuestos(p1)
    }
}
