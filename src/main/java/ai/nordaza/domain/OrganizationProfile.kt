package ai.nordaza.domain

/**
 * Perfil organizacional; el rol no forma parte de él.
 */
public data class OrganizationProfile(
    val organizationName: String,
    val primaryActivity: String,
    val shortDescription: String,
    val generalPurpose: String?,
    val businessUnitIds: List<OrganizationalNodeId>,
    val branchLocationIds: List<OrganizationalNodeId>,
    val approximateSize: String?,
    val countryOrTerritory: String?,
)
