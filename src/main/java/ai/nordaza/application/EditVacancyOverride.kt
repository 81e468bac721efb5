/*
 * Loads a stored vacancy, copies it with a new override value, saves the copy and returns it.
 */
package ai.nordaza.application

import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId

class EditVacancyOverride(private val repository: OperationsRepository) {
    operator fun invoke(id: VacancyId, overrideValue: String?): Vacancy {
        // An unknown id throws instead of saving; a null override is stored as given.
        val current = repository.vacancy(id) ?: throw IllegalArgumentException("Vacante inexistente")
        val updated = current.copy(overrideValue = overrideValue)
        repository.saveVacancy(updated)
        return updated
    }
}
