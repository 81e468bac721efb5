/*
 * Screens the sign-in flow can show: loading, login, a signed-in session with its organization
 * load result, or an error detail.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.SessionSnapshot

sealed interface AuthScreen {
    data object Loading : AuthScreen

    data object Login : AuthScreen

    data class Authenticated(
        val snapshot: SessionSnapshot,
        val result: OrganizationLoadResult
    ) : AuthScreen

    data class Error(val detail: String) : AuthScreen
}
