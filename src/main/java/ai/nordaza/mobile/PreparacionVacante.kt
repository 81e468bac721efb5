/*
 * Groups a captured description, its nodes and two revision counters; when paises is omitted, it
 * is derived from descripcion.contexto.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.MonedaPais

data class PreparacionVacante(
    val puestoId: String,
    val revisionActual: Long,
    val revisionConfirmada: Long,
    val descripcion: CapturaPuesto,
    val nodos: List<NodoVacante>,
    val paises: List<String> = MonedaPais.paisesEfectivos(descripcion.contexto),
)
