package si.caldetec.pergola

import android.content.pm.PackageManager
import android.os.Looper
import androidx.annotation.StringRes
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The app started from MainActivity, as Android starts it, with [standIns] around it, and driven as a person
 * would: by the texts on the screen. Used by the job tests and by [si.caldetec.pergola.run.AppRun].
 */
@OptIn(ExperimentalTestApi::class)
class AppDriver(val standIns: StandIns = StandIns()) : TestRule {
    // Effects run on a test dispatcher that the main thread drives: Compose's default one resumes a coroutine on
    // whichever thread completed it (an IO thread), where Android's lifecycle refuses to move.
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIns).around(compose).apply(object : Statement() {
            override fun evaluate() {
                base.evaluate()
                // A message still on screen (a snackbar's timer) would keep the next test's app from going idle.
                compose.mainClock.advanceTimeBy(10_000)
                compose.waitForIdle()
            }
        }, description)

    fun text(@StringRes id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    fun shows(text: String): SemanticsMatcher =
        hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)

    fun sees(text: String): Boolean = compose.onAllNodes(shows(text)).fetchSemanticsNodes().isNotEmpty()

    /** Lets [ms] of real time pass with the main looper and Compose's clock running, as a device would. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        do {
            standIns.reportController()
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** Waits until [text] shows, up to [ms]; fails with what the screen holds otherwise. */
    fun waitFor(text: String, ms: Long = 15_000): AppDriver {
        val end = System.currentTimeMillis() + ms
        while (!sees(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed; the screen holds: ${screen()}" }
            settle(200)
        }
        return this
    }

    fun click(text: String): AppDriver {
        waitFor(text)
        compose.onAllNodes(shows(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        settle()
        return this
    }

    fun type(label: String, value: String): AppDriver {
        waitFor(label)
        compose.onAllNodes(shows(label) and hasSetTextAction()).onFirst().apply { runCatching { performScrollTo() } }
            .performTextReplacement(value)
        settle(200)
        return this
    }

    fun back(): AppDriver {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
        return this
    }

    /** Grants the runtime permissions the app asked for last, as the person would on the system's dialog. */
    fun grant(): List<String> {
        var granted = emptyList<String>()
        compose.activityRule.scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission ?: return@onActivity
            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
            granted = asked.requestedPermissions.toList()
        }
        settle()
        return granted
    }

    /** The texts on the screen, one a line. */
    fun screen(): String = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .mapNotNull { describe(it) }.distinct().joinToString("\n")
}

/** One line for a node: a field with its value, a control, a level or a text; null for a node that shows none. */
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
