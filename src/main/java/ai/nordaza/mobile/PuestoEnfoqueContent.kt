/*
 * Composable wrapper that shows CrearPuestoEnfoque with the stored puesto state and its create,
 * back and home callbacks.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable

internal class PuestoEnfoqueContent(
    private val puestoState: PuestoMaestroState,
    private val onCreatePuesto: (String) -> Unit,
    private val onPuestoBack: () -> Unit,
    private val onHome: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CrearPuestoEnfoque(puestoState, onCreatePuesto, onPuestoBack, onHome)
    }
}
