/*
 * Wraps saved CapturaPuesto data with a nullable confirmed revision and a flag for whether the
 * assistant is available.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura

data class CapturaGuardada(
    val data: CapturaPuesto,
    val revisionConfirmada: Long?,
    val asistenteDisponible: Boolean,
    val contextoActual: ContextoCaptura? = null,
    val pendientesServidor: List<String> = emptyList()
)
