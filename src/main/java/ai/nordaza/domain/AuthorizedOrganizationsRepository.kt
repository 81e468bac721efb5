/*
 * Contract that loads organizations for an access token as an OrganizationLoadResult.
 */
package ai.nordaza.domain

import java.net.MalformedURLException
import java.net.ProtocolException
import kotlin.jvm.Throws

interface AuthorizedOrganizationsRepository {
    /**
     * These exceptions are declared for Java callers; Kotlin does not enforce catching them.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun load(accessToken: String): OrganizationLoadResult
}
