/*
 * Describes what the organization screen shows: its state, the selectable organizations, a
 * diagnostic code, message text and the offered actions.
 */
package ai.nordaza.application

import ai.nordaza.domain.Organization

data class OrganizationPresentation(
    val kind: OrganizationDisplayKind,
    val options: List<Organization>,
    val diagnosticCode: String?,
    val text: String?,
    val actions: Set<OrganizationAction>,
)
