package ai.nordaza.mobile

import android.app.Application
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Phone notices: a failed activation leaves them off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B2NotificacionesPushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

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
}
