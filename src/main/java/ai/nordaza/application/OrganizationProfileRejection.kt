/*
 * Collects the rejection codes for organization profile and node validation. CROSS_ORGANIZATION
 * has the same value as PuestoMaestroRejection.CROSS_ORGANIZATION, so callers that compare the
 * strings cannot tell which check produced it.
 */
package ai.nordaza.application

object OrganizationProfileRejection {
    const val PROFILE_NOT_FOUND = "f01_profile_not_found"
    const val CROSS_ORGANIZATION = "cross_organization"
    const val ORGANIZATION_NAME_BLANK = "f01_organization_name_blank"
    const val PRIMARY_ACTIVITY_BLANK = "f01_primary_activity_blank"
    const val SHORT_DESCRIPTION_BLANK = "f01_short_description_blank"
    const val OPTIONAL_TEXT_BLANK = "f01_optional_text_blank"
    const val NODE_NAME_BLANK = "node_name_blank"
    const val NODE_TYPE_INVALID = "node_type_invalid"
    const val NODE_DUPLICATE = "node_name_duplicate_for_type"
    const val RELATION_TYPE_INVALID = "f01_relation_type_invalid"
}
