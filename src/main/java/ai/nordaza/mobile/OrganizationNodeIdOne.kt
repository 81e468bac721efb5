/*
 * Adapter object that turns an OrganizationalNodeId into its value as a CharSequence.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeId

private object ProfileFormNodeIdOne : (OrganizationalNodeId) -> CharSequence {
    override fun invoke(it: OrganizationalNodeId): CharSequence = it.value
}
