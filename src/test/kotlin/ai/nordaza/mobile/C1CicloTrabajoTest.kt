/*
 * Exercises CicloTrabajoHttp, which reads the session saved by SecureSessionStore and keeps
 * pending changes as JSON in the nordaza_ciclo_puestos preferences under user:organization:kind:id
 * keys, and mensajeCiclo, which turns failures into user messages. The tests show that an instance
 * stays bound to the organization it was built for, and that a change is stored before sending so
 * that retries resend the stored body. A random puesto id per test keeps entries written by other
 * tests from matching.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.app.Application
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Work-cycle changes: the journaled intent per user and organization, and the session guard. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C1CicloTrabajoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = SecureSessionStore(app)
    private val puestoId = UUID.randomUUID().toString()

    /**
     * Session for user u1 in the given organization, with a token expiry far in the future.
     */
    private fun sesion(org: String) = SessionSnapshot(
        AuthenticatedSession("u1", SessionTokens("token", null, null, Long.MAX_VALUE / 2)), OrganizationId(org), "Nordaza",
    )

    @Test
    fun withoutASelectedOrganizationNothingCanBeChanged() {
        // With no saved session the constructor throws IllegalArgumentException with
        // session_required.
        val error = assertThrows(IllegalArgumentException::class.java) { CicloTrabajoHttp(app) }
        assertEquals("session_required", error.message)
    }

    @Test
    fun aPendingIntentIsKeyedByTheOrganizationIdItself() {
        store.save(sesion("org-1"))
        // The key holds the raw organization id, org-1, between the user and the kind.
        app.getSharedPreferences("nordaza_ciclo_puestos", 0).edit()
            .putString("u1:org-1:puesto:$puestoId", """{"requestId":"r1","expectedVersion":7,"accion":"ARCHIVAR"}""")
            .commit()
        val api = CicloTrabajoHttp(app)
        // Lookup is per kind: the puesto entry is found, while the same id under vacante is not.
        assertEquals(7L, api.pendiente("puesto", puestoId)?.getLong("expectedVersion"))
        assertEquals(null, api.pendiente("vacante", puestoId))
    }

    @Test
    fun aChangeIsJournaledBeforeSendingAndKeptWhenTheSessionMovesAway() {
        store.save(sesion("org-1"))
        val api = CicloTrabajoHttp(app)
        // vigente follows the stored session: after switching to org-2, this instance, built for
        // org-1, is no longer current.
        assertTrue(api.vigente())
        store.save(sesion("org-2"))
        assertFalse(api.vigente())
        // cambiar throws session_required but has already stored the intent with version 3 and
        // ARCHIVAR, as the next lines read back.
        val error = assertThrows(IllegalStateException::class.java) { api.cambiar("puesto", puestoId, 3, "ARCHIVAR") }
        assertEquals("session_required", error.message)
        val intento = requireNotNull(api.pendiente("puesto", puestoId))
        assertEquals(3L, intento.getLong("expectedVersion"))
        assertEquals("ARCHIVAR", intento.getString("accion"))
        // The retry resends the journaled body, so the request id and version do not change.
        assertThrows(IllegalStateException::class.java) { api.cambiar("puesto", puestoId, 9, "BORRADOR") }
        assertEquals(intento.toString(), api.pendiente("puesto", puestoId).toString())
        // Switching back to org-1 makes the instance current again; close ends that for good.
        store.save(sesion("org-1"))
        assertTrue(api.vigente())
        api.close()
        assertFalse(api.vigente())
    }

    @Test
    fun refusalsAreExplainedByTheirCauseThenBySession() {
        // A 409 with a known cause gets a specific message.
        assertEquals(
            "Primero desactiva las vacantes de este puesto en Mis vacantes.",
            mensajeCiclo(CapturaHttpException(409, """{"cause":"position_has_active_vacancies"}""")),
        )
        assertEquals(
            "Primero cierra los procesos de contratación abiertos. Pausar la recepción no los cierra.",
            mensajeCiclo(CapturaHttpException(409, """{"cause":"vacancy_has_active_processes"}""")),
        )
        // A 401, even with a body that is not JSON, and a session_required exception both ask the
        // user to log in again.
        assertEquals("Inicia sesión nuevamente para continuar.", mensajeCiclo(CapturaHttpException(401, "no es json")))
        assertEquals("Inicia sesión nuevamente para continuar.", mensajeCiclo(IllegalStateException("session_required")))
        // Any other cause gets the generic message saying the request is kept for a retry.
        assertEquals(
            "No pudimos confirmar el cambio. Puedes reintentar; conservamos la solicitud.",
            mensajeCiclo(CapturaHttpException(500, """{"cause":"otra"}""")),
        )
    }
}
