package ai.nordaza.mobile

import android.app.Application

/**
 * Punto de entrada de la aplicación Android; inicializa las notificaciones push.
 */
class NordazaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity, service or receiver.
        NotificacionesPush.inicializar(this)
    }
}
