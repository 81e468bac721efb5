package ai.nordaza.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging for the subject that turned phone notices on: a renewed token is
 * registered again, and each notice is shown once on the NotificacionesPush channel, opening
 * MainActivity with the extras it reads.
 */
class NordazaMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = NotificacionesPush.tokenRenovado(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val subject = SecureSessionStore(this).load()?.session?.subject ?: return
        val id = avisoPushAutorizado(message.data, subject, NotificacionesPush.subjectHabilitado(this)) ?: return
        NotificacionesPush.mostrarSiNuevo(this, subject, id) {
            // The launcher intent reaches MainActivity, which reads these extras.
            val abrir = requireNotNull(packageManager.getLaunchIntentForPackage(packageName))
                .putExtra(NotificacionesPush.INTENT_AVISO, id)
                .putExtra(NotificacionesPush.INTENT_SUBJECT, subject)
            val aviso = Notification.Builder(this, NotificacionesPush.CHANNEL)
                .setSmallIcon(R.drawable.nordaza_logo_enfoque)
                .setContentTitle(message.data["titulo"] ?: getString(R.string.app_name))
                .setContentText(message.data["texto"])
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        id.hashCode(),
                        abrir,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                )
                .build()
            getSystemService(NotificationManager::class.java)!!.notify(id.hashCode(), aviso)
        }
    }
}
