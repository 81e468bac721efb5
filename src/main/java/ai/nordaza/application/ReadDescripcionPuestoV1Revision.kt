/*
 * Reads one numbered revision of a position's V1 description, allowed only for the organization
 * that owns the position. It checks existence, then ownership, then loads the revision, and
 * returns the first failure as a rejection code.
 */
package ai.nordaza.application

import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId

class ReadDescripcionPuestoV1Revision(
    private val repository: OperationsRepository,
) {
    operator fun invoke(
        requestingOrganizationId: OrganizationId,
        puestoId: PuestoId,
        revision: Int,
    ): DomainResult<DescripcionPuestoV1> {
        val puesto = repository.puestoMaestro(puestoId)
            ?: return DomainResult.Rejected("puesto_master_not_found")
        // Ownership is checked before the revision lookup, so another organization gets
        // cross_organization and never learns whether the revision exists.
        if (puesto.organizacionId != requestingOrganizationId) {
            return DomainResult.Rejected(PuestoMaestroRejection.CROSS_ORGANIZATION)
        }
        // A missing revision is rejected, unlike the latest-description read, which succeeds with
        // null.
        val descripcion = repository.descripcionPuestoV1Revision(puestoId, revision)
            ?: return DomainResult.Rejected("description_revision_not_found")
        return DomainResult.Success(descripcion)
    }
}
