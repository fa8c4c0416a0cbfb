package si.caldetec.pergola

import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.annotation.StringRes
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import java.time.Duration
import kotlin.math.abs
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
    // Compose's clock moves only as [settle] lets time pass, as a device's does: no animation or timer jumps ahead.
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher()).apply { mainClock.autoAdvance = false }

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

    /**
     * Lets [ms] of time pass for the app, its main looper, Android's clock and Compose's clock moving along with real
     * time, as a device's would (never ahead of it: a slow step holds them back rather than skipping a screen).
     */
    fun settle(ms: Long = 1_000) {
        val start = System.currentTimeMillis()
        var moved = 0L
        while (moved < ms) {
            standIns.reportController()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            compose.mainClock.advanceTimeBy(STEP_MS)
            moved += STEP_MS
            (start + moved - System.currentTimeMillis()).takeIf { it > 0 }?.let(Thread::sleep)
        }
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

    /**
     * Clicks the [n]th control labelled [text], in the order [screen] lists them: one labelled exactly [text] wins over
     * one whose label only holds it. The control is first scrolled into view by its page, as a finger would; one that
     * takes raw touches (no click action) is tapped.
     */
    fun click(text: String, n: Int = 1): AppDriver {
        val (control, node) = reach { find(text, n) }
        if (SemanticsActions.OnClick in node.config) control.performClick() else control.performTouchInput { click() }
        settle()
        return this
    }

    /** Presses the [n]th control labelled [text] (as [click] finds it) for [ms], the app's clocks running, then lets go. */
    fun hold(text: String, ms: Long, n: Int = 1): AppDriver {
        val control = reach { find(text, n) }.first
        control.performTouchInput { down(center) }
        settle(ms)
        control.performTouchInput { up() }
        settle()
        return this
    }

    /**
     * Moves the [n]th slider, in the order [screen] lists them, to [value] as a finger's drag ends there: the slider's
     * value-change and change-finished callbacks run.
     */
    fun slide(n: Int, value: Float): AppDriver {
        val node = reach {
            val sliders = compose.onAllNodes(anyNode).fetchSemanticsNodes().withIndex().filter { SemanticsActions.SetProgress in it.value.config }
            checkNotNull(sliders.getOrNull(n - 1)) { "no slider #$n; the screen holds: ${screen()}" }.let { it.index to it.value }
        }.second
        compose.runOnUiThread { node.config[SemanticsActions.SetProgress].action?.invoke(value) }
        settle()
        return this
    }

    /** Waits until [locate] finds its node (as an index among all nodes, and the node), scrolls it into view. */
    private fun reach(locate: () -> Pair<Int, SemanticsNode>): Pair<SemanticsNodeInteraction, SemanticsNode> {
        val end = System.currentTimeMillis() + 15_000
        while (runCatching(locate).isFailure && System.currentTimeMillis() < end) settle(200)
        for (step in 1..10) if (!scrollIntoView(locate().second)) break
        val (index, node) = locate()
        return compose.onAllNodes(anyNode)[index] to node
    }

    fun type(label: String, value: String): AppDriver {
        waitFor(label)
        compose.onAllNodes(shows(label) and hasSetTextAction()).onFirst().performTextReplacement(value)
        settle(200)
        return this
    }

    /** Where [screen] lists the [n]th control labelled [text] (else a text showing it), and its node. */
    private fun find(text: String, n: Int): Pair<Int, SemanticsNode> {
        val found = compose.onAllNodes(anyNode).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            (listOf(label(node)) + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
                .any { it.contains(text, ignoreCase = true) }
        }
        fun rank(node: SemanticsNode) = (if (SemanticsActions.OnClick in node.config) 0 else 2) +
            (if (label(node).equals(text, ignoreCase = true)) 0 else 1)
        val best = found.minOfOrNull { rank(it.value) }
        val hit = found.filter { rank(it.value) == best }.getOrNull(n - 1)
        checkNotNull(hit) { "no control \"$text\" #$n; the screen holds: ${screen()}" }
        return hit.index to hit.value
    }

    /**
     * Scrolls [node]'s page by the page's own scroll action (an animated one) towards where the node stands whole in
     * the page's shown part; false when it stands there already.
     */
    private fun scrollIntoView(node: SemanticsNode): Boolean {
        val page = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return false
        val shown = page.boundsInRoot
        val top = node.positionInRoot.y
        val bottom = top + node.size.height
        val dy = if (bottom > shown.bottom) bottom - shown.bottom else minOf(0f, top - shown.top)
        if (abs(dy) < 1f) return false
        compose.runOnUiThread { page.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
        settle(300)
        return true
    }

    /** The system Back, pressed into the topmost window: an open dialog or sheet gets it before the page under it. */
    fun back(): AppDriver {
        compose.runOnUiThread {
            val top = WindowManagerGlobal.getInstance().windowViews.last { it.isShown }
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        }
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

    /** Hands [text] to the open scanner as its QR library delivers a decoded code (there is no camera here). */
    fun scan(text: String): AppDriver {
        compose.activityRule.scenario.onActivity { activity ->
            fun find(v: View): BarcodeView? =
                v as? BarcodeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            val view = checkNotNull(find(activity.window.decorView)) { "no scanner shown" }
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view)
            (callback as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        }
        settle()
        return this
    }

    /** The screen's nodes, one a line, each as often as it stands there. */
    fun screen(): String {
        var sliders = 0
        return compose.onAllNodes(anyNode).fetchSemanticsNodes().mapNotNull { node ->
            describe(node, if (SemanticsActions.SetProgress in node.config) ++sliders else 0)
        }.joinToString("\n")
    }

    private companion object {
        const val STEP_MS = 50L
        val anyNode = SemanticsMatcher("any") { true }
    }
}

private fun ownText(c: SemanticsConfiguration): String = (c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
    ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).orEmpty()

/** A node's own text, else its description; a control with neither (a switch) is named by the texts of its row. */
private fun label(node: SemanticsNode): String {
    val own = ownText(node.config)
    if (own.isNotEmpty() || SemanticsActions.OnClick !in node.config || SemanticsProperties.EditableText in node.config) return own
    val row = node.layoutInfo.parentInfo
    return node.parent?.children.orEmpty()
        .filter { other -> other.id != node.id && generateSequence(other.layoutInfo) { it.parentInfo }.any { it == row } }
        .map { ownText(it.config) }.filter { it.isNotEmpty() }.joinToString(" ")
}

/**
 * One line for a node: a field with its value, a control, a slider (the [slider]th), a level or a text; null for a node
 * that shows none.
 */
private fun describe(node: SemanticsNode, slider: Int): String? {
    val c = node.config
    val text = label(node)
    val value = c.getOrNull(SemanticsProperties.EditableText)?.text
    val state = c.getOrNull(SemanticsProperties.ToggleableState)?.let { " [$it]" }
        ?: c.getOrNull(SemanticsProperties.Selected)?.let { if (it) " [selected]" else "" }.orEmpty()
    return when {
        value != null -> "field   $text = \"$value\""
        SemanticsActions.OnClick in c && text.isNotEmpty() -> "control $text$state"
        slider > 0 -> "slider  #$slider${" $text".trimEnd()} ${c[SemanticsProperties.ProgressBarRangeInfo].current}"
        c.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null -> "level   $text ${c[SemanticsProperties.ProgressBarRangeInfo].current}"
        text.isNotEmpty() -> "text    $text$state"
        else -> null
    }
}
