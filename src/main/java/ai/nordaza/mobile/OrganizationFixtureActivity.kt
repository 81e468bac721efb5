/*
 * Shows NordazaShell in the authenticated state with a canned organization result, chosen by the
 * "organizationState" intent extra. RESTORED reads the saved session from SecureSessionStore and
 * pairs it with Loading. Every other name pairs a fixed synthetic snapshot with the result built
 * by fixture. All shell callbacks are no-ops except clearing diagnostics, which finishes the
 * activity.
 */
package ai.nordaza.mobile

import ai.nordaza.application.DiagnosticReport
import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationLoadResult
import ai.nordaza.domain.OrganizationTransportClassification
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class OrganizationFixtureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without the extra falls back to LOADING, so it shows the Loading result with
        // the synthetic snapshot.
        val state = intent.getStringExtra("organizationState") ?: "LOADING"
        // RESTORED never goes through fixture, so it needs no entry in the name table below.
        val organizationState = if (state == "RESTORED") {
            OrganizationLoadResult.Loading
        } else {
            fixture(state)
        }
        val snapshot = if (state == "RESTORED") {
            // RESTORED needs a session already saved on the device; if load returns null, onCreate
            // throws IllegalArgumentException and the activity fails to start.
            SecureSessionStore(this).load()
                ?: throw IllegalArgumentException("Fixture restaurado sin sesion".toString())
        } else {
            // The synthetic snapshot carries only an access token, sets its expiry to
            // Long.MAX_VALUE and preselects an organization id that none of the fixture lists
            // contain.
            SessionSnapshot(
                session = AuthenticatedSession(
                    subject = "fixture-subject",
                    tokens = SessionTokens(
                        accessToken = "fixture",
                        refreshToken = null,
                        idToken = null,
                        expiresAtEpochSeconds = Long.MAX_VALUE,
                    ),
                ),
                selectedOrganizationId = OrganizationId("selected-opaque-id"),
                selectedOrganizationName = "Fixture selected name",
            )
        }
        setContent {
            NordazaShell(
                screen = AuthScreen.Authenticated(
                    snapshot = snapshot,
                    result = organizationState,
                ),
                diagnosticReport = DiagnosticReport("fixture", "fixture"),
                onLoadDiagnosticReport = {},
                onClearDiagnostics = { finish() },
                onRetry = {}, onSelectOrganization = {},
                onSwitchAccount = {}, onLogout = {}, onSelectSection = {}, onSubmit = {}, onSelectProfile = {}, onRefreshOrganizations = { _, _ -> },
            )
        }
    }

    /**
     * Names are matched exactly and case-sensitively, so "ready" reaches the else branch and
     * throws IllegalStateException from onCreate. READY gives two organizations with the same name
     * but different ids, and HTTP always uses status 500.
     */
    private fun fixture(name: String): OrganizationLoadResult =
        when (name) {
            "LOADING" -> OrganizationLoadResult.Loading
            "EMPTY" -> OrganizationLoadResult.Empty
            "READY" -> OrganizationLoadResult.Ready(
                listOf(
                    Organization(OrganizationId("fixture-one"), "Same fixture name"),
                    Organization(OrganizationId("fixture-two"), "Same fixture name"),
                ),
            )
            "UNAUTHORIZED" -> OrganizationLoadResult.Unauthorized
            "FORBIDDEN" -> OrganizationLoadResult.Forbidden
            "IO" -> transport(OrganizationTransportClassification.IO)
            "DNS" -> transport(OrganizationTransportClassification.DNS)
            "TLS" -> transport(OrganizationTransportClassification.TLS)
            "CONNECT" -> transport(OrganizationTransportClassification.CONNECT_TIMEOUT)
            "RESET" -> transport(OrganizationTransportClassification.CONNECTION_RESET)
            "READ" -> transport(OrganizationTransportClassification.READ_TIMEOUT)
            "OTHER" -> transport(OrganizationTransportClassification.OTHER)
            "HTTP" -> OrganizationLoadResult.HttpOther(500)
            "BODY" -> OrganizationLoadResult.BodyUnmapped
            else -> throw IllegalStateException("Fixture desconocido".toString())
        }

    /**
     * Every transport fixture shares the exception name "SyntheticException", so the cases differ
     * only in their classification.
     */
    private fun transport(classification: OrganizationTransportClassification): OrganizationLoadResult.Transport =
        OrganizationLoadResult.Transport(classification, "SyntheticException")
}
