// The start: boots the stand-in server and MainActivity under Robolectric, prints the screen's
// tags and texts, writes a PNG of it, then takes commands on standard input until it ends:
//   tree | tap TAG | type TAG TEXT | slide TAG VALUE | back | shot FILE | wait | quit
//   answer file PATH... | answer speech TEXT | answer cancel | grant | deny | push | notification
//   open URL | restart | resume | start CLASS [KEY=VALUE...] | pick VALUE | map LAT LON | page JSON
// (TAG may also be a text shown on screen). The host commands do what the phone's system would:
// answer the picker, camera, speech or permission dialog the app opened, deliver a push and tap its
// notification, hand the app a link, restart or background it, start another of its activities,
// answer an open date or time picker, and play the map and video pages in the app's WebViews.
// After each command it also prints what shows outside the app's screen: a new toast, a changed
// clipboard, and a file the app saved and opened (copied under the output folder). With no input
// it shows the first screen and ends.
package standin

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HostSession {
    private val app = RuntimeEnvironment.getApplication()
    private val out = File(System.getProperty("host.out", "target/host"))

    @Test
    fun run() {
        StandInServer.shared
        // The phone's Downloads, which the app saves documents into.
        Robolectric.buildContentProvider(Descargas::class.java).create("media")
        val main = activityClass("ai.nordaza.mobile.MainActivity")
        var host: Host<out ComponentActivity> = Host(main).settle()
        var shots = 0
        var toasts = 0
        var clip: String? = null
        fun tree() {
            print(host.tree())
            host.dialogs().forEach { println("dialog: $it") }
            host.webViewUrls().forEach { println("webview: $it") }
        }
        fun show() {
            tree()
            host.started.forEach { intent ->
                println("started: ${describe(intent)}")
                if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme in setOf("content", "file")) println("file: " + runCatching { copyOut(intent.data!!).path }.getOrElse { "not readable (${it.message})" })
            }
            host.started.clear()
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val now = app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
            if (now != clip) now?.let { println("clipboard: $it") }
            clip = now
            println("png: ${host.shot(File(out, "screen-%02d.png".format(shots++))).path}")
        }
        /** Starts [intent] as the system would: a new intent for the activity on top unless it takes a new instance. */
        fun launch(intent: Intent) {
            val info = app.packageManager.resolveActivity(Intent(intent).setPackage(app.packageName), 0)?.activityInfo
                ?: error("no activity of the app takes $intent")
            if (info.name == host.activity.javaClass.name && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) host.newIntent(intent)
            else {
                host.stop()
                host = Host(activityClass(info.name), intent).settle()
            }
        }
        show()
        while (true) {
            print("> ")
            System.out.flush()
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (command) {
                    "tree" -> tree()
                    "tap" -> host.tap(rest).also { show() }
                    "type" -> host.type(rest.substringBefore(' '), rest.substringAfter(' ', "")).also { show() }
                    "slide" -> host.slide(rest.substringBefore(' '), rest.substringAfter(' ').toFloat()).also { show() }
                    "back" -> host.back().also { show() }
                    "shot" -> println("png: ${host.shot(File(rest)).path}")
                    "wait" -> host.settle().also { show() }
                    "answer" -> when (rest.substringBefore(' ')) {
                        "file" -> host.answerFiles(rest.split(' ').drop(1).filter { it.isNotEmpty() }.map(::File))
                        "speech" -> host.answerSpeech(rest.substringAfter(' ', ""))
                        "cancel" -> host.cancel()
                        else -> error("answer file PATH... | answer speech TEXT | answer cancel")
                    }.also { show() }
                    "grant", "deny" -> host.answerPermissions(command == "grant").also { show() }
                    "push" -> push().also { host.settle(); show() }
                    "notification" -> launch(tapNotification()).also { show() }
                    "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(rest))).also { show() }
                    "restart" -> {
                        host.finish()
                        host = Host(main).settle()
                        show()
                    }
                    "resume" -> host.apply { stop() }.resume().also { show() }
                    "start" -> launch(Intent().setClassName(app, rest.substringBefore(' ')).apply {
                        rest.split(' ').drop(1).filter { it.isNotEmpty() }.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
                    }).also { show() }
                    "pick" -> host.pick(rest).also { show() }
                    "map" -> host.map(rest.substringBefore(' ').toDouble(), rest.substringAfter(' ').toDouble()).also { show() }
                    "page" -> println("reply: ${host.page(rest)}").also { show() }
                    "quit" -> break
                    else -> println("commands: tree | tap TAG | type TAG TEXT | slide TAG VALUE | back | shot FILE | wait | quit |\n" +
                        "  answer file PATH... | answer speech TEXT | answer cancel | grant | deny | push | notification |\n" +
                        "  open URL | restart | resume | start CLASS [KEY=VALUE...] | pick VALUE | map LAT LON | page JSON")
                }
            } catch (failure: Exception) {
                println("error: ${failure.message}")
            }
        }
        host.finish()
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<ComponentActivity>

    /** Delivers to the app's messaging service, as the push service would, the newest push sent to this phone's token. */
    private fun push() {
        val token = Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS)
        val sent = StandInServer.shared.avisos.enviados.lastOrNull { it.token == token }
            ?: error("the stand-in sent no notice to this phone (turn push on, then post a notice)")
        val name = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            ?.serviceInfo?.name ?: error("the app has no messaging service")
        val before = notifications().size
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create()
        service.get().onMessageReceived(RemoteMessage(sent.data))
        service.destroy()
        val shown = notifications()
        if (shown.size > before) shown.last().notification.extras.let {
            println("notification: ${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}")
        } else println("notification: none shown")
    }

    private fun notifications() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.sortedBy { it.notification.`when` }

    /** Taps the newest notification: it goes away if it cancels itself, and its intent is started. */
    private fun tapNotification(): Intent {
        val tapped = notifications().lastOrNull() ?: error("no notification is shown")
        if (tapped.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java)!!.cancel(tapped.tag, tapped.id)
        }
        return checkNotNull(shadowOf(tapped.notification.contentIntent).savedIntent) { "the notification opens nothing" }
    }

    /** Copies a file the app opened out of the run's storage, under the output folder. */
    private fun copyOut(uri: Uri): File {
        val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
        val file = File(out, name)
        file.absoluteFile.parentFile?.mkdirs()
        checkNotNull(app.contentResolver.openInputStream(uri)).use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.action, intent.dataString, intent.type,
        intent.extras?.keySet()?.joinToString(prefix = "extras=") { key -> "$key=${intent.extras?.get(key)}" }).joinToString(" ")
}

fun main() {
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
