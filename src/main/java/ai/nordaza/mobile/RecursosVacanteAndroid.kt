/*
 * Builds the vacancy resources for one user and organization taken from a session snapshot. One
 * lock object and one active flag are shared by the ownership checks, the token source and the
 * shutdown lambda, so reads of the secure store and deactivation never interleave. Access tokens
 * go from the stored session through RestoreAccessToken into the HTTP repository.
 */
package ai.nordaza.mobile

import ai.nordaza.application.RestoreAccessToken
import ai.nordaza.data.HttpRefreshTokenAdapter
import ai.nordaza.domain.SessionSnapshot
import android.content.Context

    internal fun recursosAndroid(context: Context, snapshot: SessionSnapshot): RecursosVacante {
        // Throws IllegalArgumentException when no organization is selected; the id and subject are
        // captured once, and every later store read is compared against them.
        val organization = requireNotNull(snapshot.selectedOrganizationId).value
        val username = snapshot.session.subject
            val gate = Any()
            var activo = true
            val store = SecureSessionStore(context)
            // True while this controller is active and the stored session still belongs to the same user and organization.
            fun pertenece(): Boolean = synchronized(gate) {
                val actual = store.load()
                activo && actual != null && actual.session.subject == username &&
                    actual.selectedOrganizationId?.value == organization
            }
            val token = InicioSesionProtegida(
                store,
                username,
                ::pertenece,
                gate
            )
            // The clock lambda supplies epoch seconds, not milliseconds.
            val accessToken = RestoreAccessToken(
                token,
                HttpRefreshTokenAdapter(username),
                { System.currentTimeMillis() / 1_000L }
            )
            val repository = HttpVacanteRepository(organization, accessToken::invoke)
        return RecursosVacante(
            repository,
            VacanteRecovery(context, organization, username),
            organization,
            { puestoId ->
                CapturaPuestoRecovery(context, organization, puestoId, username).recuperar() != null
            },
            ::pertenece,
            {
                // Unlike pertenece, an empty store passes here, so a signed-out state is accepted
                // while another user or organization is rejected.
                synchronized(gate) {
                    val actual = store.load()
                    activo && (actual == null || actual.session.subject == username && actual.selectedOrganizationId?.value == organization)
                }
            },
            { synchronized(gate) { activo = false } }
        )
    }
