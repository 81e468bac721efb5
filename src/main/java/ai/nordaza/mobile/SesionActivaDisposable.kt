/*
 * When the Compose effect is disposed, the session-active flag is cleared while the guard is held.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

class SesionActivaDisposable(
  private val guard: Any,
  private val sessionActive: AtomicBoolean,
) : DisposableEffectResult {
  override fun dispose() {
    synchronized(guard) { sessionActive.set(false) }
  }
}
