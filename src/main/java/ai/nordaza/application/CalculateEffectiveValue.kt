/*
 * Looks up a vacancy, then its puesto, through the repository and hands both to the calculator. A
 * missing vacancy or puesto throws IllegalArgumentException rather than producing a value.
 */
package ai.nordaza.application

import ai.nordaza.domain.EffectiveValueCalculator
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.VacancyId

class CalculateEffectiveValue(
    private val repository: OperationsRepository,
    private val calculator: EffectiveValueCalculator = EffectiveValueCalculator(),
) {
    operator fun invoke(vacancyId: VacancyId): String {
        val vacancy = repository.vacancy(vacancyId) ?: throw IllegalArgumentException("Vacante inexistente")
        val puesto = repository.puesto(vacancy.puestoId) ?: throw IllegalArgumentException("Puesto inexistente")
        return calculator.calculate(puesto, vacancy)
    }
}
