package ai.nordaza.mobile

import androidx.compose.runtime.DisposableEffectResult

/** Responsabilidad: cerrar CicloTrabajoHttp cuando Compose elimina el efecto. */
private class CicloTrabajoDisposable(private val api: CicloTrabajoHttp?) : DisposableEffectResult {
    /**
     * A null api means nothing was opened; close only marks it closed.
     */
    override fun dispose() {
        api?.close()
    }
}
