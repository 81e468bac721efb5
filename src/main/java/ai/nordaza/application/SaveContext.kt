/*
 * Saves a work context by handing it straight to OperationsRepository.saveContext, with no checks
 * or changes.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.WorkContext

class SaveContext(private val repository: OperationsRepository) {
    operator fun invoke(context: WorkContext) {
        repository.saveContext(context)
    }
}
