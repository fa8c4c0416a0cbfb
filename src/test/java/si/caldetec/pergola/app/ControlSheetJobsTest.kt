package si.caldetec.pergola.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** Issue 8, a device's row and sheet on the control dashboard, checked on the controller's LAN API (the roof's LED on the cloud stand-in). */
@RunWith(RobolectricTestRunner::class)
class ControlSheetJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun lightSwitchesAndDims() {
        app.openControl()
        app.click(app.text(R.string.cd_led_on))
        app.until("light on") { light()["led_on"] == "true" }
        app.waitFor(app.text(R.string.status_on)).click(app.text(R.string.cd_led_off))
        app.until("light off") { light()["led_on"] == "false" }
        openSheet(1).click(app.text(R.string.action_dim_down))
        // One dim-down step must take the level from 100 to 90, and one dim-up step must take it
        // back to 100.
        app.until("dimmed down") { light()["level"] == "90" }
        app.click(app.text(R.string.action_dim_up))
        app.until("dimmed up") { light()["level"] == "100" }
    }

    @Test
    fun sheetRenamesAndSavesThenRemovesTheEntity() {
        app.openControl()
        // Only the name field still holding Shade has both a set-text action and that text, which
        // keeps onNode to a single match.
        openSheet(2).compose.onNode(hasSetTextAction() and hasText("Shade")).performTextReplacement("Senčnik")
        app.click(app.text(R.string.action_save)).waitFor(app.text(R.string.cfg_saved))
        app.until("renamed") { app.endpoints().any { it["name"] == "Senčnik" } }
        // Remove device, then confirm it with Remove in the dialog.
        app.click(app.text(R.string.action_remove_device)).click(app.text(R.string.action_remove))
        app.until("removed") { app.endpoints().none { it["type"] == "shade" } }
        // The renamed row must also leave the dashboard, not only the controller.
        app.gone("Senčnik")
    }

    @Test
    fun roofPairingFailsThenSucceeds() {
        app.openControl()
        // Up to 40 s is allowed for pairing to reach its question, here and on the retry.
        openSheet(0).click(app.text(R.string.roofpair_start)).waitFor(app.text(R.string.roofpair_ask_title), 40_000)
        app.click(app.text(R.string.action_no))
        // A No answer must lead to the retry screen with a count of one failed attempt.
        app.waitFor(app.text(R.string.roofpair_retry_title)).waitFor(app.text(R.string.roofpair_failed_count, 1))
        app.click(app.text(R.string.roofpair_again)).waitFor(app.text(R.string.roofpair_ask_title), 40_000)
        app.click(app.text(R.string.action_yes)).waitFor(app.text(R.string.roofpair_success_title))
    }

    @Test
    fun roofGetsItsLedThroughTheCloudOnTheRoofsRadioId() {
        app.openLogin().signIn("member@example.com", "member-pass")
        // Toggles prefer-local, which the test's name says sends the LED request through the
        // cloud. back() returns to the dashboard.
        app.click("Menu").click("Settings").click(app.text(R.string.settings_prefer_local)).back()
        openSheet(0).click(app.text(R.string.action_add_led)).waitFor(app.text(R.string.roof_led_added))
        val entities = app.cloud("v1/devices").jsonArray[0].jsonObject.getValue("entities").jsonArray.map { it.jsonObject }
        val led = entities.single { it.str("name") == app.text(R.string.led_default_name) }
        assertEquals("A1B2C3", led.str("rf_address"))
    }

    private fun light() = app.endpoints().first { it["type"] == "led" }

    /** Opens the sheet of the device at [index] on the dashboard, pulled up to full height. */
    private fun openSheet(index: Int): AppDriver {
        // openSheet(0) passes 1 here, so index 0 picks the first Configure match.
        app.click(app.text(R.string.action_configure), index + 1)
        app.compose.onNode(hasContentDescription("Drag handle")).performSemanticsAction(SemanticsActions.Expand)
        app.settle()
        return app
    }
}
