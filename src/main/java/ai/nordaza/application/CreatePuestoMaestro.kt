/*
 * Creates a puesto maestro with a fresh id and a trimmed name, and returns whatever the
 * repository's save call yields.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoMaestro

class CreatePuestoMaestro(
    private val repository: OperationsRepository,
    private val ids: PuestoMaestroIdGenerator,
) {
    operator fun invoke(organizationId: OrganizationId, nombre: String): DomainResult<PuestoMaestro> {
        // The blank check runs before trimming, so whitespace-only names are rejected and
        // ids.next() is never consumed for them.
        if (nombre.isBlank()) return DomainResult.Rejected("puesto_master_name_blank")
        return DomainResult.Success(repository.savePuestoMaestro(PuestoMaestro(ids.next(), organizationId, nombre.trim())))
    }
}
