// Plain stand-in for Firebase Cloud Messaging (Google Play services are not on this host): hands
// out a device token that stays the same until it is deleted.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    var isAutoInitEnabled: Boolean = false

    private val preferences get() = app.applicationContext.getSharedPreferences("firebase_messaging_stand_in", 0)

    val token: Task<String>
        get() = Task.run {
            synchronized(this) {
                preferences.getString("token", null) ?: ("fcm-" + UUID.randomUUID()).also {
                    preferences.edit().putString("token", it).commit()
                }
            }
        }

    fun deleteToken(): Task<Void?> = Task.run {
        synchronized(this) { preferences.edit().remove("token").commit() }
        null
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}

/** A message delivered to the app, with its data payload. */
class RemoteMessage(val data: Map<String, String>)

/** Base class of the app's messaging service. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
