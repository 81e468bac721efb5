/*
 * Turns push notifications on and off for one signed-in subject and keeps the local state that
 * decides which notices get shown. `habilitar` stores the subject as enabled. Then, on a single
 * background thread, it checks the session, fetches the Firebase messaging token and registers it
 * with this installation's id through NotificacionesRepository; `revalidar` and `tokenRenovado`
 * repeat that registration later. `mostrarSiNuevo` shows each notice id at most once, and
 * `cerrarSesion` clears the enabled subject, deregisters the device and deletes the token. The
 * persistent state lives in the "nordaza_push" preferences, and `inicializar` must succeed before
 * Firebase is used.
 */
package ai.nordaza.mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object NotificacionesPush {
    const val CHANNEL = "nordaza_procesos"
    const val INTENT_AVISO = "nordaza.aviso"
    const val INTENT_SUBJECT = "nordaza.aviso.subject"
    private const val FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY"
    private const val FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID"
    private const val FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID"
    /**
     * One thread runs registration and logout work in submission order, so a logout queued after
     * an enable runs after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private fun preferences(context: Context) =
        context.getSharedPreferences("nordaza_push", Context.MODE_PRIVATE)

    /**
     * Returns the subject push is enabled for, or null when none; callers compare it with the
     * session subject before acting.
     */
    fun subjectHabilitado(context: Context): String? = preferences(context).getString("enabledSubject", null)

    /**
     * True when none of the four Firebase settings is blank; otherwise inicializar refuses to
     * start Firebase.
     */
    fun configurado(): Boolean = listOf(
        FIREBASE_API_KEY,
        FIREBASE_APP_ID,
        FIREBASE_PROJECT_ID,
        FIREBASE_SENDER_ID,
    ).all(String::isNotBlank)

    /**
     * Requires app notifications to be enabled and, on API 33 and above, the POST_NOTIFICATIONS
     * runtime grant.
     */
    fun permiso(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * Synchronized so two callers cannot both see no default app and initialize it twice; any
     * thrown error becomes false instead of propagating.
     */
    @Synchronized
    fun inicializar(context: Context): Boolean {
        if (!configurado()) return false
        return runCatching {
        if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
            FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                .setApiKey(FIREBASE_API_KEY).setApplicationId(FIREBASE_APP_ID)
                .setProjectId(FIREBASE_PROJECT_ID).setGcmSenderId(FIREBASE_SENDER_ID)
                .build())
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL,
            "Procesos de contratación",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Nuevas aplicaciones y avisos de tus procesos de contratación"
        })
        true
        }.getOrDefault(false)
    }

    /**
     * Synchronized so concurrent first calls share one generated id; a failed commit throws
     * instead of returning an unsaved id.
     */
    @Synchronized
    private fun instalacion(context: Context): String {
        val p = preferences(context); val actual = p.getString("installationId", null)
        if (actual != null) return actual
        return UUID.randomUUID().toString().also {
            check(p.edit().putString("installationId", it).commit())
        }
    }

    fun habilitar(context: Context, subject: String, completed: (Boolean) -> Unit) {
        val app = context.applicationContext
        if (!inicializar(app)) { completed(false); return }
        // Stored synchronously before the background work, so the executor's checks see it and a
        // later cerrarSesion can remove it.
        check(preferences(app).edit().putString("enabledSubject", subject).commit())
        executor.execute {
            val result = runCatching {
                // Both the stored session and the enabled preference must name this subject,
                // otherwise check throws and the result is false.
                val iniciada = SecureSessionStore(app).load()?.session?.subject == subject &&
                    subjectHabilitado(app) == subject
                check(iniciada)
                val firebase = FirebaseMessaging.getInstance().apply { isAutoInitEnabled = true }
                // Blocks the executor thread for up to 20 seconds; a timeout throws and counts as
                // failure.
                val token = Tasks.await(firebase.token, 20, TimeUnit.SECONDS)
                // The session may have changed while waiting for the token.
                val segunda = SecureSessionStore(app).load()?.session?.subject == subject &&
                    subjectHabilitado(app) == subject
                check(segunda)
                NotificacionesRepository(app, subject).registrar(instalacion(app), token)
                true
            }.getOrDefault(false)
            // A failed registration switches push off again for this subject, so it is not shown
            // as active on the next resume.
            if (!result && subjectHabilitado(app) == subject) preferences(app).edit().remove("enabledSubject").commit()
            // completed is invoked on the executor thread, not on the caller's thread.
            completed(result)
        }
    }

    fun revalidar(context: Context, subject: String) {
        // Re-registers only when push is already enabled for this subject; the outcome is ignored.
        if (subjectHabilitado(context) == subject) habilitar(context, subject) {}
    }

    /**
     * Registers the token only while the enabled subject and the session still agree, and only if
     * Firebase still reports that same token; errors are swallowed.
     */
    fun tokenRenovado(context: Context, token: String) {
        val app = context.applicationContext; val subject = subjectHabilitado(app) ?: return
        executor.execute { runCatching {
            if (subjectHabilitado(app) != subject || SecureSessionStore(app).load()?.session?.subject != subject) return@runCatching
            val confirmado = Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
            if (confirmado == token) NotificacionesRepository(app, subject).registrar(instalacion(app), token)
        } }
    }

    @Synchronized
    fun mostrarSiNuevo(context: Context, subject: String, id: String, show: () -> Unit) {
        if (subjectHabilitado(context) != subject || SecureSessionStore(context).load()?.session?.subject != subject) return
        // Shown ids are kept as one comma-separated string; blank pieces, such as the one produced
        // by splitting the empty default, are dropped.
        val p = preferences(context); val ids = p.getString("shownNoticeIds", "").orEmpty().split(',').filter { it.isNotBlank() }
        if (id in ids) return
        // show runs before the id is saved; takeLast(256) bounds the list, so with 256 stored ids,
        // adding one drops the oldest.
        show(); p.edit().putString("shownNoticeIds", (ids + id).takeLast(256).joinToString(",")).commit()
    }

    @Synchronized
    fun cerrarSesion(context: Context) {
        // The session and installation id are read before state is cleared, because the
        // deregistration call below needs them.
        val app = context.applicationContext; val sesion = SecureSessionStore(app).load(); val id = preferences(app).getString("installationId", null)
        preferences(app).edit().remove("enabledSubject").commit()
        app.getSystemService(NotificationManager::class.java)?.cancelAll()
        executor.execute {
            // Deregistration errors are swallowed so that token deletion still runs.
            if (sesion != null && id != null) runCatching {
                notificationRequest("POST", "/dispositivos/${UUID.fromString(id)}/baja", sesion.session.tokens.accessToken, JSONObject())
            }
            if (inicializar(app)) runCatching {
                // Auto-init is turned off before deleting the token so a new one is not generated
                // automatically.
                FirebaseMessaging.getInstance().isAutoInitEnabled = false
                Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 20, TimeUnit.SECONDS)
            }
        }
    }
}
