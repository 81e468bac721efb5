/*
 * Records an existing organization as the current work context.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.WorkContext

/**
 * An unknown id returns Rejected instead of throwing, and the context is saved only after the
 * lookup succeeds.
 */
class SelectOrganization(private val repository: OperationsRepository) { operator fun invoke(id: OrganizationId): DomainResult<WorkContext> { if (repository.organization(id) == null) return DomainResult.Rejected("Organizacion inexistente"); val context = WorkContext(id); repository.saveContext(context); return DomainResult.Success(context) } }
