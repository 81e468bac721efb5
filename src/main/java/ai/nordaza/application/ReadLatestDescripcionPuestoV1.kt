/*
 * Reads the newest V1 description of a position after confirming that the position exists and
 * belongs to the requesting organization.
 */
package ai.nordaza.application

import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId

class ReadLatestDescripcionPuestoV1(
    private val repository: OperationsRepository,
) {
    operator fun invoke(requestingOrganizationId: OrganizationId, puestoId: PuestoId): DomainResult<DescripcionPuestoV1?> {
        val puesto = repository.puestoMaestro(puestoId)
            ?: return DomainResult.Rejected("puesto_master_not_found")
        if (puesto.organizacionId != requestingOrganizationId) {
            return DomainResult.Rejected(PuestoMaestroRejection.CROSS_ORGANIZATION)
        }
        // A position with no description yet still succeeds, with a null value, so callers must
        // handle Success(null) as well as rejections.
        return DomainResult.Success(repository.latestDescripcionPuestoV1(puestoId))
    }
}
