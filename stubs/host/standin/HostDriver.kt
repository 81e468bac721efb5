// The start: boots the stand-in server and MainActivity under Robolectric, prints the screen's
// tags and texts, writes a PNG of it, then takes commands on standard input until it ends:
//   tree | tap TAG | type TAG TEXT | back | shot FILE | wait | quit
// (TAG may also be a text shown on screen). With no input it shows the first screen and ends.
package standin

import android.content.Intent
import androidx.activity.ComponentActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostSession {
    @Test
    fun run() {
        StandInServer.shared
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName("ai.nordaza.mobile.MainActivity") as Class<ComponentActivity>
        val host = Host(main).settle()
        val out = File(System.getProperty("host.out", "target/host"))
        var shots = 0
        fun show() {
            print(host.tree())
            host.started.forEach { println("started: ${describe(it)}") }
            host.started.clear()
            println("png: ${host.shot(File(out, "screen-%02d.png".format(shots++))).path}")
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
                    "tree" -> print(host.tree())
                    "tap" -> host.tap(rest).also { show() }
                    "type" -> host.type(rest.substringBefore(' '), rest.substringAfter(' ', "")).also { show() }
                    "back" -> host.back().also { show() }
                    "shot" -> println("png: ${host.shot(File(rest)).path}")
                    "wait" -> host.settle().also { show() }
                    "quit" -> break
                    else -> println("commands: tree | tap TAG | type TAG TEXT | back | shot FILE | wait | quit")
                }
            } catch (failure: Exception) {
                println("error: ${failure.message}")
            }
        }
        host.finish()
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.action, intent.dataString, intent.type,
        intent.extras?.keySet()?.joinToString(prefix = "extras=") { key -> "$key=${intent.extras?.get(key)}" }).joinToString(" ")
}

fun main() {
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
