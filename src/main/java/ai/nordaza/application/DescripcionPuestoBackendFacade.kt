/*
 * Wraps raw string ids in domain id types, runs the save, latest and revision use cases, and folds
 * each DomainResult into a BackendDescripcionResult that carries either a backend value or a
 * reason string.
 */
package ai.nordaza.application

import ai.nordaza.domain.DescripcionPuestoV1
import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.PuestoId

class DescripcionPuestoBackendFacade(
    private val repository: OperationsRepository,
) {
    fun save(organizacionId: String, puestoId: String, draft: BackendDescripcionDraft) = result(
        SaveDescripcionPuestoV1(repository)(OrganizationId(organizacionId), PuestoId(puestoId), draft.domain()),
    )

    /**
     * The latest lookup can succeed with no value; that case is reported with the reason
     * description_not_found instead of an empty success.
     */
    fun latest(organizacionId: String, puestoId: String) = when (val value = ReadLatestDescripcionPuestoV1(repository)(OrganizationId(organizacionId), PuestoId(puestoId))) {
        is DomainResult.Rejected -> BackendDescripcionResult(null, value.reason)
        is DomainResult.Success -> value.value?.let { BackendDescripcionResult(it.backend(), null) } ?: BackendDescripcionResult(null, "description_not_found")
    }

    fun revision(organizacionId: String, puestoId: String, revision: Int) = result(
        ReadDescripcionPuestoV1Revision(repository)(OrganizationId(organizacionId), PuestoId(puestoId), revision),
    )

    /**
     * In each result built here, the reason is null on success and the backend value is null on
     * rejection.
     */
    private fun result(value: DomainResult<DescripcionPuestoV1>) = when (value) {
        is DomainResult.Rejected -> BackendDescripcionResult(null, value.reason)
        is DomainResult.Success -> BackendDescripcionResult(value.value.backend(), null)
    }
}
