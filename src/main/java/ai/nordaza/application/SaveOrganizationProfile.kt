/*
 * Saves an organization profile after checking its text fields and the organizational nodes it
 * links to. The checks run in a fixed order: text first, then business-unit links, then
 * branch-location links. The first failure ends the call and is returned as a Rejected reason
 * code, so nothing is stored. If every check passes, the profile is saved and the same instance is
 * returned.
 */
package ai.nordaza.application

import ai.nordaza.domain.DomainResult
import ai.nordaza.domain.OperationsRepository
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.OrganizationalNodeType

import java.io.IOException

import org.json.JSONException

class SaveOrganizationProfile(private val repository: OperationsRepository) {
    /**
     * Nothing here catches these exceptions, so failures from the repository reach the caller.
     */
    @Throws(IOException::class, JSONException::class)
    operator fun invoke(
        organizationId: OrganizationId,
        profile: OrganizationProfile,
    ): DomainResult<OrganizationProfile> {
        validateText(profile)?.let { return DomainResult.Rejected(it) }
        validateRelations(
            organizationId,
            profile.businessUnitIds,
            OrganizationalNodeType.UNIDAD_NEGOCIO,
        )?.let { return DomainResult.Rejected(it) }
        validateRelations(
            organizationId,
            profile.branchLocationIds,
            OrganizationalNodeType.SUCURSAL_UBICACION,
        )?.let { return DomainResult.Rejected(it) }
        repository.saveOrganizationProfile(organizationId, profile)
        return DomainResult.Success(profile)
    }

    /**
     * Conditions are tested in order, so only the first blank field is reported. The optional
     * fields pass when null and fail only when present but blank.
     */
    private fun validateText(profile: OrganizationProfile): String? = when {
        profile.organizationName.isBlank() -> "f01_organization_name_blank"
        profile.primaryActivity.isBlank() -> "f01_primary_activity_blank"
        profile.shortDescription.isBlank() -> "f01_short_description_blank"
        listOf(
            profile.generalPurpose,
            profile.approximateSize,
            profile.countryOrTerritory,
        ).any { it?.isBlank() == true } -> "f01_optional_text_blank"
        else -> null
    }

    /**
     * Returns null for an empty list. It stops at the first bad id, and an unknown id is reported
     * as cross_organization, the same as a node owned by another organization.
     */
    private fun validateRelations(
        organizationId: OrganizationId,
        ids: List<OrganizationalNodeId>,
        expectedType: OrganizationalNodeType,
    ): String? {
        ids.forEach { id ->
            val node = repository.organizationalNode(id)
                ?: return "cross_organization"
            if (node.organizationId != organizationId) return "cross_organization"
            if (node.type != expectedType) return "f01_relation_type_invalid"
        }
        return null
    }
}
