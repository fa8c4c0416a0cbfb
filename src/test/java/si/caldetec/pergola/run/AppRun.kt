package si.caldetec.pergola.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.StandIns

/**
 * The README's start command: the app started from its launcher activity under Robolectric, with the cloud and
 * controller stand-ins running, driven by a person from the terminal. Commands (one a line):
 *   show                 what the screen holds: its texts, fields and controls
 *   click TEXT [#N]      clicks the (Nth) control labelled TEXT, an exact label first
 *   hold MS TEXT [#N]    presses that control for MS milliseconds, then lets go
 *   slide #N VALUE       moves the Nth slider to VALUE, as a drag ending there
 *   type LABEL = TEXT    types TEXT into the field labelled LABEL
 *   back                 the system Back
 *   wait [MS]            lets MS (default 1000) of real time pass, the app running
 *   grant                grants the runtime permissions the app asked for last
 *   scan TEXT            hands TEXT to the open QR scanner as a decoded code
 *   png FILE             saves a picture of the screen, dialogs and sheets included
 *   quit
 * The run plays the host's part and no more: it reports the controller stand-in to the app's mDNS discovery.
 * `--fresh` starts the controller unprovisioned, advertising over "Bluetooth".
 */
object AppRun {
    /** Read inside Robolectric's sandbox, where this object's fields are another class's. */
    const val FRESH_PROPERTY = "pergola.run.fresh"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(FRESH_PROPERTY, ("--fresh" in args).toString())
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @get:Rule
    val app = AppDriver(StandIns(joined = if (System.getProperty(AppRun.FRESH_PROPERTY) == "true") null else "Home"))

    @Test
    fun session() {
        val standIns = app.standIns
        println("Cloud stand-in ${standIns.cloud.url}, controller ${standIns.controller.lanUrl} (${standIns.controller.deviceId})")
        println("Commands: show | click TEXT [#N] | hold MS TEXT [#N] | slide #N VALUE | type LABEL = TEXT | back | wait [MS] | grant | scan TEXT | png FILE | quit")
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
                    "click" -> nth(rest).let { (text, n) -> app.click(text, n) }
                    "hold" -> nth(rest.substringAfter(' ').trim()).let { (text, n) -> app.hold(text, rest.substringBefore(' ').toLong(), n) }
                    "slide" -> app.slide(rest.substringBefore(' ').removePrefix("#").toInt(), rest.substringAfter(' ').trim().toFloat())
                    "type" -> app.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                    "back" -> app.back()
                    "wait" -> app.settle(rest.toLongOrNull() ?: 1000)
                    "grant" -> println("granted: ${app.grant().joinToString().ifEmpty { "nothing was asked" }}")
                    "scan" -> app.scan(rest)
                    "png" -> png(File(rest.ifEmpty { "screen.png" }))
                    "quit" -> return
                    else -> println("unknown command: $word")
                }
            }.onFailure { println("failed: ${it.message?.lineSequence()?.first()}") }
        }
    }

    /** `TEXT [#N]`: the text and N (1 when not given). */
    private fun nth(words: String): Pair<String, Int> =
        Regex("(.*?)\\s+#(\\d+)").matchEntire(words)?.let { it.groupValues[1] to it.groupValues[2].toInt() } ?: (words to 1)

    /** Draws every window the app shows onto one picture, the topmost last, dimming behind those that ask it. */
    private fun png(file: File) {
        app.compose.activityRule.scenario.onActivity { activity ->
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { view ->
                val params = view.layoutParams as? WindowManager.LayoutParams
                if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                // Placed on the screen as its window asks (a dialog centred, a menu at its offset).
                val at = Rect()
                Gravity.apply(params?.gravity ?: 0, view.width, view.height, Rect(0, 0, screen.width, screen.height), params?.x ?: 0, params?.y ?: 0, at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath} (${screen.width}x${screen.height})")
        }
    }
}
