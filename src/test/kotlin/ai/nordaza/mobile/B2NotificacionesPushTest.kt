package ai.nordaza.mobile

import ai.nordaza.domain.AuthenticatedSession
import ai.nordaza.domain.SessionSnapshot
import ai.nordaza.domain.SessionTokens
import android.app.Application
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Phone notices: activation state and showing each pushed notice once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B2NotificacionesPushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val id = "c0ffee00-1234-4abc-8def-0123456789ab"

    private fun sesion(subject: String) = SecureSessionStore(app).save(
        SessionSnapshot(AuthenticatedSession(subject, SessionTokens("a", "r", null, 4_000_000_000)), null)
    )

    private fun habilitado(subject: String) =
        app.getSharedPreferences("nordaza_push", 0).edit().putString("enabledSubject", subject).commit()

    private fun mostrados() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aFailedActivationLeavesPushOff() {
        // No stored session for the subject, so the registration is refused before any request.
        val latch = CountDownLatch(1)
        var activo: Boolean? = null
        NotificacionesPush.habilitar(app, "ana") { activo = it; latch.countDown() }
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        assertEquals(false, activo)
        assertNull(NotificacionesPush.subjectHabilitado(app))
    }

    @Test
    fun aPushedNoticeIsShownOnceToTheEnabledSignedInSubject() {
        sesion("ana")
        val servicio = Robolectric.setupService(NordazaMessagingService::class.java)
        val mensaje = RemoteMessage(mapOf("subject" to "ana", "avisoId" to id.uppercase(), "titulo" to "Nueva aplicación"))
        servicio.onMessageReceived(mensaje)
        assertEquals(0, mostrados().size)

        habilitado("ana")
        servicio.onMessageReceived(RemoteMessage(mensaje.data + ("subject" to "beto")))
        servicio.onMessageReceived(mensaje)
        servicio.onMessageReceived(mensaje)
        val aviso = mostrados().single()
        assertEquals(NotificacionesPush.CHANNEL, aviso.channelId)
        val abrir = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(id, abrir.getStringExtra(NotificacionesPush.INTENT_AVISO))
        assertEquals("ana", abrir.getStringExtra(NotificacionesPush.INTENT_SUBJECT))

        NotificacionesPush.cerrarSesion(app)
        assertNull(NotificacionesPush.subjectHabilitado(app))
        assertEquals(0, mostrados().size)
    }
}
