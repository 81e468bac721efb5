/*
 * Bundles a capture with its request id, generation and an optional base context.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura

data class GuardadoCaptura(val data: CapturaPuesto, val requestId: String, val generacion: Long, val contextoBase: ContextoCaptura? = null)
