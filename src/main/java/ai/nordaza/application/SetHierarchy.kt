/*
 * Points one position at another as its superior and persists the change.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId

/**
 * Both ids must resolve, or an IllegalArgumentException is thrown before saving; only reportsTo
 * changes on the copy.
 */
class SetHierarchy(private val repository: OperationsRepository) { operator fun invoke(positionId: PositionId, reportsTo: PositionId): Position { val position = requireNotNull(repository.position(positionId)) { "Posicion inexistente" }; requireNotNull(repository.position(reportsTo)) { "Posicion superior inexistente" }; val updated = position.copy(reportsTo=reportsTo); repository.savePosition(updated); return updated } }
