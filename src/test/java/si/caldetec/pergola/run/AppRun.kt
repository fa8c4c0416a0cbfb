package si.caldetec.pergola.run

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.caldetec.pergola.AppDriver

/**
 * The README's start command: the app started from its launcher activity under Robolectric, with the cloud and
 * controller stand-ins running, driven by a person from the terminal. Commands (one a line):
 *   show                 what the screen holds: its texts, fields and controls
 *   click TEXT           clicks the control showing TEXT (or described by it)
 *   type LABEL = TEXT    types TEXT into the field labelled LABEL
 *   back                 the system Back
 *   wait [MS]            lets MS (default 1000) of real time pass, the app running
 *   grant                grants the runtime permissions the app asked for last
 *   png FILE             saves a picture of the screen
 *   quit
 * The run plays the host's part and no more: it reports the controller stand-in to the app's mDNS discovery.
 */
object AppRun {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @get:Rule
    val app = AppDriver()

    @Test
    fun session() {
        val standIns = app.standIns
        println("Cloud stand-in ${standIns.cloud.url}, controller ${standIns.controller.lanUrl} (${standIns.controller.deviceId})")
        println("Commands: show | click TEXT | type LABEL = TEXT | back | wait [MS] | grant | png FILE | quit")
        app.settle(1500)
        println(app.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            runCatching {
                when (word) {
                    "" -> Unit
                    "show" -> println(app.screen())
                    "click" -> app.click(rest)
                    "type" -> app.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                    "back" -> app.back()
                    "wait" -> app.settle(rest.toLongOrNull() ?: 1000)
                    "grant" -> println("granted: ${app.grant().joinToString().ifEmpty { "nothing was asked" }}")
                    "png" -> png(File(rest.ifEmpty { "screen.png" }))
                    "quit" -> return
                    else -> println("unknown command: $word")
                }
            }.onFailure { println("failed: ${it.message?.lineSequence()?.first()}") }
        }
    }

    private fun png(file: File) {
        app.compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath} (${view.width}x${view.height})")
        }
    }
}
