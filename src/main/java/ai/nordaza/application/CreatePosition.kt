/*
 * Stores a position only after confirming that its puestoId exists, otherwise throwing
 * IllegalArgumentException, and returns the same instance it was given.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Position

class CreatePosition(
    private val repository: OperationsRepository,
) {
    operator fun invoke(position: Position): Position {
        repository.puesto(position.puestoId) ?: throw IllegalArgumentException("Puesto inexistente")
        repository.savePosition(position)
        return position
    }
}
