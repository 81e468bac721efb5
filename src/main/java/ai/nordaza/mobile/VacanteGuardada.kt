/*
 * Holds a confirmed saved vacancy with its summary, confirmed revision and position description.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto

data class VacanteGuardada(
    val resumen: VacanteResumen,
    val revisionConfirmada: Long,
    val descripcion: CapturaPuesto,
    val duracion: String?,
    val fechaIncorporacion: String?,
    val condicionesParticulares: String
)
