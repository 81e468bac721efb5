package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.Position
import ai.nordaza.domain.PositionId
import ai.nordaza.domain.Puesto
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.VacancyId

/**
 * Test operativo.
 *
 * Cubre el rechazo de `Vacancy` sin puesto y sin `Position`, y la integridad
 * del override (editar la plaza no altera el valor maestro del puesto).
 */
class DiagnosticRunner(private val repository: OperationsRepository) {

    /**
     * Fixed ids mean every run writes to the same puesto, position and vacancy. Only rejected
     * derivations contribute to the rejection text, so an accepted one is dropped and an empty
     * string means neither call was rejected.
     */
    fun run(): DiagnosticReport {
        val organizationId = OrganizationId("diagnostic-org")
        val puesto = Puesto(PuestoId("diagnostic-puesto"), organizationId, "Puesto diagnostico", "MAESTRO_INTACTO")
        val position = Position(PositionId("diagnostic-position"), organizationId, puesto.id)
        CreatePuesto(repository)(puesto)
        CreatePosition(repository)(position)

        // Reporta que una plaza no puede existir sin puesto ni Position.
        val rejection = listOf(
            DeriveVacancy(repository)(VacancyId("missing-puesto"), null, position.id),
            DeriveVacancy(repository)(VacancyId("missing-position"), puesto.id, null),
        ).filterIsInstance<DomainResult.Rejected>().joinToString(" + ") { it.reason }

        val vacancyId = VacancyId("diagnostic-vacancy")
        DeriveVacancy(repository)(vacancyId, puesto.id, position.id)
        EditVacancyOverride(repository)(vacancyId, "OVERRIDE_EDITADO")
        val effective = CalculateEffectiveValue(repository)(vacancyId)
        // The master value is read back from the repository, not from the local puesto, which
        // would show MAESTRO_INTACTO whatever the override did.
        val masterAfter = requireNotNull(repository.puesto(puesto.id)).masterValue
        return DiagnosticReport(rejection, "OK: override=$effective; maestro=$masterAfter")
    }
}
