/*
 * Moves the stored session to an organization from the authorized list and saves the updated
 * snapshot.
 */
package ai.nordaza.application

import ai.nordaza.domain.Organization
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot

/**
 * Matches by id only; an unlisted id or a missing session throws before anything is saved.
 */
class SelectAuthorizedOrganization(private val repository: SessionRepository) { operator fun invoke(organization: Organization, authorized: List<Organization>): SessionSnapshot { require(authorized.any { it.id == organization.id }) { "Organizacion no autorizada" }; val current = requireNotNull(repository.load()) { "Sesion inexistente" }; val next = current.copy(selectedOrganizationId=organization.id, selectedOrganizationName=organization.name); repository.save(next); return next } }
