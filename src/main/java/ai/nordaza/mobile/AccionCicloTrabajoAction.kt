/*
 * Turns one cycle action's arguments into a no-argument callback that passes them all, with the
 * same scope, state holders and api, to accionCicloTrabajoSend.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class AccionCicloTrabajoAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: CicloTrabajoHttp,
    private val onChanged: () -> Unit,
    private val kind: String,
    private val id: String,
    private val version: Long?,
    private val accion: String,
    private val pending: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The values are fixed at construction, so every call sends the same kind, id, version and
        // accion.
        accionCicloTrabajoSend(scope, busy, error, api, onChanged, kind, id, version, accion, pending, confirm)
    }
}
