/*
 * Edits a stored puesto by saving a copy with the new name and master value and its version raised
 * by one, then returning that copy.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId

internal class EditPuesto(private val repository: OperationsRepository) {

    operator fun invoke(id: PuestoId, name: String, masterValue: String): Puesto {
        // An unknown id throws before anything is saved.
        val current = repository.puesto(id) ?: throw IllegalArgumentException("Puesto inexistente")
        val updated = current.copy(
            name = name,
            masterValue = masterValue,
            version = current.version.plus(1),
        )
        repository.savePuesto(updated)
        return updated
    }
}
