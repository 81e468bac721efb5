/*
 * Lists the puestos maestros of an organization, and rejects with cross_organization when the
 * caller asks about an organization other than its own.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoMaestro

class ListPuestosMaestros(
    private val repository: OperationsRepository,
) {
    operator fun invoke(
        requestingOrganizationId: OrganizationId,
        targetOrganizationId: OrganizationId,
    ): DomainResult<List<PuestoMaestro>> =
        if (requestingOrganizationId != targetOrganizationId) {
            DomainResult.Rejected("cross_organization")
        } else {
            // An empty list is still a success.
            DomainResult.Success(repository.puestosMaestros(targetOrganizationId))
        }
}
