/*
 * A no-argument callback object that forwards each call to MainActivity.abrirSelectorOrganizacion.
 */
package ai.nordaza.mobile

private class AbrirSelectorOrganizacionAction(private val receiver: MainActivity) :
    () -> Unit {
    override fun invoke() {
        receiver.abrirSelectorOrganizacion()
    }//invoke
}//AbrirSelectorOrganizacionAction
