/*
 * Builds a vacancy from a puesto and a position after checking that both ids are present, that
 * both exist in the repository and that the position belongs to that puesto. Each failure returns
 * its own Rejected message and saves nothing.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.Vacancy
import ai.nordaza.domain.VacancyId

class DeriveVacancy(
    private val repository: OperationsRepository,
) {
    operator fun invoke(
        id: VacancyId,
        puestoId: PuestoId?,
        positionId: PositionId?,
        overrideValue: String? = null,
    ): DomainResult<Vacancy> {
        if (puestoId == null) return DomainResult.Rejected("RECHAZO: Vacante sin Puesto")
        if (positionId == null) return DomainResult.Rejected("RECHAZO: Vacante sin Posicion")

        val puesto = repository.puesto(puestoId) ?: return DomainResult.Rejected("RECHAZO: Puesto inexistente")
        val position = repository.position(positionId) ?: return DomainResult.Rejected("RECHAZO: Posicion inexistente")
        // Example: a position whose puestoId is P2, paired with puesto P1, is rejected even though
        // both records exist.
        if (position.puestoId != puesto.id) return DomainResult.Rejected("RECHAZO: Puesto y Posicion no corresponden")

        val vacancy = Vacancy(
            id = id,
            puestoId = puesto.id,
            positionId = position.id,
            overrideValue = overrideValue,
        )
        repository.saveVacancy(vacancy)
        return DomainResult.Success(vacancy)
    }
}
