/*
 * Wraps a MainActivity as a no-argument function that calls its cerrarPerfilCuenta when invoked.
 */
package ai.nordaza.mobile

internal class CerrarPerfilCuentaReference(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() = receiver.cerrarPerfilCuenta()
}
