/*
 * Checks that SelectAuthorizedOrganization, given a chosen organization and the list the user may
 * pick from, stores a snapshot with the chosen id and name over the current session. It refuses
 * with IllegalArgumentException both an organization missing from the list and a call with no
 * stored session, leaving the stored snapshot as it was.
 */
package ai.nordaza.application

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.SessionRepository
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SelectAuthorizedOrganizationTest {
    /**
     * Holds a single snapshot, and clear sets it to null, so a null stored value means no session.
     */
    private class MemorySessions(var stored: SessionSnapshot?) : SessionRepository {
        override fun load() = stored
        override fun save(snapshot: SessionSnapshot) { stored = snapshot }
        override fun clear() { stored = null }
    }

    private val session = AuthenticatedSession("user-1", SessionTokens("access", "refresh", null, 1_700_000_000L))
    private val acme = Organization(OrganizationId("org-1"), "Acme")
    private val beta = Organization(OrganizationId("org-2"), "Beta")

    @Test
    fun listedOrganizationIsStoredWithIdAndName() {
        val sessions = MemorySessions(SessionSnapshot(session, acme.id, acme.name))

        val selected = SelectAuthorizedOrganization(sessions)(beta, listOf(acme, beta))

        // Only the organization changes; the session carries over.
        val expected = SessionSnapshot(session, OrganizationId("org-2"), "Beta")
        assertEquals(expected, selected)
        assertEquals(expected, sessions.stored)
    }

    @Test
    fun unlistedOrganizationIsRefused() {
        val before = SessionSnapshot(session, acme.id, acme.name)
        val sessions = MemorySessions(before)

        val error = assertThrows(IllegalArgumentException::class.java) {
            SelectAuthorizedOrganization(sessions)(beta, listOf(acme))
        }

        assertEquals("Organizacion no autorizada", error.message)
        assertEquals(before, sessions.stored)
    }

    @Test
    fun withoutSessionNothingIsSelected() {
        val sessions = MemorySessions(null)

        val error = assertThrows(IllegalArgumentException::class.java) {
            // acme is listed here, so only the missing session can cause the refusal.
            SelectAuthorizedOrganization(sessions)(acme, listOf(acme))
        }

        assertEquals("Sesion inexistente", error.message)
        assertEquals(null, sessions.stored)
    }
}
