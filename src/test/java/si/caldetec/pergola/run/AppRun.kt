package si.caldetec.pergola.run

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import si.caldetec.pergola.MainActivity
import si.caldetec.pergola.StandIns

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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    private val standIns = StandIns()
    // Effects run on a test dispatcher that the main thread drives: Compose's default one resumes a coroutine on
    // whichever thread completed it (an IO thread), where Android's lifecycle refuses to move.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun session() {
        println("Cloud stand-in ${standIns.cloud.url}, controller ${standIns.controller.lanUrl} (${standIns.controller.deviceId})")
        println("Commands: show | click TEXT | type LABEL = TEXT | back | wait [MS] | grant | png FILE | quit")
        settle(1500)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            runCatching {
                when (word) {
                    "", "#" -> Unit
                    "show" -> show()
                    "click" -> compose.onAllNodes(shows(rest) and hasClickAction())
                        .onFirst().performClick()
                    "type" -> compose.onAllNodes(shows(rest.substringBefore('=').trim()) and hasSetTextAction())
                        .onFirst().performTextReplacement(rest.substringAfter('=', "").trim())
                    "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> settle(rest.toLongOrNull() ?: 1000)
                    "grant" -> grant()
                    "png" -> png(File(rest.ifEmpty { "screen.png" }))
                    "quit" -> return
                    else -> println("unknown command: $word")
                }
                if (word in setOf("click", "type", "back", "grant")) settle(600)
            }.onFailure { println("failed: ${it.message?.lineSequence()?.first()}"); if (System.getProperty("run.trace") != null) it.printStackTrace(System.out) }
        }
    }

    private fun shows(text: String): SemanticsMatcher =
        hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)

    /** Lets real time pass with the main looper and Compose's clock running, as a device would. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            standIns.reportController()
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
        compose.waitForIdle()
    }

    private fun show() {
        val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        nodes.mapNotNull(::describe).distinct().forEach(::println)
    }

    private fun describe(node: SemanticsNode): String? {
        val c = node.config
        val text = (c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).orEmpty()
        val value = c.getOrNull(SemanticsProperties.EditableText)?.text
        val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { " [$it]" }
            ?: c.getOrNull(SemanticsProperties.Selected)?.let { if (it) " [selected]" else "" }.orEmpty()
        return when {
            value != null -> "field   $text = \"$value\""
            SemanticsActions.OnClick in c && text.isNotEmpty() -> "control $text$state"
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null -> "level   $text ${c[SemanticsProperties.ProgressBarRangeInfo].current}"
            text.isNotEmpty() -> "text    $text$state"
            else -> null
        }
    }

    private fun grant() {
        compose.activityRule.scenario.onActivity { activity: Activity ->
            val asked = shadowOf(activity).lastRequestedPermission ?: return@onActivity println("no permission asked")
            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
            println("granted ${asked.requestedPermissions.joinToString()}")
        }
    }

    private fun png(file: File) {
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath} (${view.width}x${view.height})")
        }
    }
}
