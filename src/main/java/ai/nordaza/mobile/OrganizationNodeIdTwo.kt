/*
 * Adapter that yields an OrganizationalNodeId's value as a CharSequence.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeId

private object ProfileFormNodeIdTwo : (OrganizationalNodeId) -> CharSequence {
    override fun invoke(it: OrganizationalNodeId): CharSequence = it.value
}
