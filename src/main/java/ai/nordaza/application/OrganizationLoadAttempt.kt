/*
 * Pairs a load result with the session snapshot it used and whether login is required.
 */
package ai.nordaza.application

import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.SessionSnapshot

data class OrganizationLoadAttempt(
    val snapshot: SessionSnapshot,
    val result: OrganizationLoadResult,
    val loginRequired: Boolean,
)
