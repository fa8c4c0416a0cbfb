package si.caldetec.pergola.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** Issue 10: settings, MQTT and firmware, reached as a person reaches them, checked at the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val app = AppDriver()

    private val http = OkHttpClient()

    private fun call(request: Request.Builder): JsonElement? =
        http.newCall(request.build()).execute().use { r -> r.body?.string()?.takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement) }

    /** GET [path] on the cloud stand-in as the member. */
    private fun cloud(path: String): JsonElement {
        val url = app.standIns.cloud.url
        val login = call(Request.Builder().url(url + "v1/auth/login").header("X-Pergola-Request", "1")
            .post("""{"email":"member@example.com","password":"member-pass"}""".toRequestBody()))!!.jsonObject
        return call(Request.Builder().url(url + path).header("Authorization", "Bearer " + login.str("access_token")))!!
    }

    /** [path] on the controller's LAN side after its login; a form makes it a POST. */
    private fun lan(path: String, form: Map<String, String>? = null): JsonObject? {
        val url = app.standIns.controller.lanUrl!!
        val sid = http.newCall(Request.Builder().url("$url/api/login").post(FormBody.Builder().add("pw", "pergola-admin").build()).build())
            .execute().use { it.header("Set-Cookie")!!.substringBefore(';') }
        val request = Request.Builder().url(url + path).header("Cookie", sid)
        form?.let { f -> request.post(FormBody.Builder().apply { f.forEach { (k, v) -> add(k, v) } }.build()) }
        return call(request) as? JsonObject
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Scrolls [node] into its page, as a finger would, then taps it. AppDriver.click's performScrollTo never returns
     * where the page must scroll: its scroll waits on the effect dispatcher, which nothing runs meanwhile.
     */
    private fun tap(node: SemanticsNodeInteraction) {
        val n = node.fetchSemanticsNode()
        generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { page ->
            val top = n.positionInRoot.y - page.positionInRoot.y
            val dy = (top + n.size.height - page.size.height).takeIf { it > 0f } ?: minOf(0f, top)
            if (dy != 0f) app.compose.runOnUiThread { page.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
            app.settle()
        }
        node.performClick()
        app.settle()
    }

    /** As AppDriver.waitFor, with Android's clock moving too: AppDriver.settle leaves it still, and the poll's delay() runs on it. */
    private fun waitOnClock(text: String, ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (!app.sees(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            app.settle(250)
        }
        app.waitFor(text, 0)
    }

    private fun tap(text: String) = tap(app.waitFor(text).compose.onAllNodes(app.shows(text) and hasClickAction()).onFirst())

    private fun memberSettings() {
        app.click(app.text(R.string.action_skip))
        app.click(app.text(R.string.welcome_sign_in_optional))
        app.type(app.text(R.string.login_email), "member@example.com")
        app.type(app.text(R.string.login_password), "member-pass")
        app.click(app.text(R.string.login_sign_in_cloud))
        openSettings()
    }

    private fun openSettings() {
        app.click("Menu")
        tap(app.compose.onNode(hasText("Settings") and hasClickAction()))
        app.waitFor(app.text(R.string.settings_prefer_local))
    }

    @Test
    fun preferLocalOffSendsTheCommandThroughTheCloudThenSignOutLeavesTheAccount() {
        memberSettings()
        tap(app.compose.onAllNodes(isToggleable())[0])
        app.back()
        app.click(app.text(R.string.action_up))
        val site = (cloud("v1/sites") as JsonArray)[0].jsonObject.str("id")
        app.settle(1_500)
        val roof = cloud("v1/sites/$site/entities").jsonArray.map { it.jsonObject }.first { it.str("name") == "Roof" }
        assertEquals("opening", roof.getValue("state").jsonObject.str("state"))
        assertEquals("0", lan("/api/state")!!.getValue("endpoints").jsonArray[0].jsonObject.str("dir"))
        openSettings()
        tap(app.text(R.string.action_sign_out))
        app.click(app.text(R.string.action_advanced))
        app.waitFor(app.text(R.string.settings_account_signed_out_desc))
    }

    @Test
    fun mqttRoundTripsThenWifiChangeAndReprovisionReachTheController() {
        lan("/config", mapOf("mhost" to "broker.local", "mport" to "1884", "muser" to "pergola"))
        app.click(app.text(R.string.action_skip))
        app.click(app.text(R.string.action_advanced))
        tap(app.text(R.string.mqtt_title))
        app.waitFor("broker.local")
        app.type(app.text(R.string.mqtt_host), "mqtt.example")
        tap(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.mqtt_save_sent))
        assertEquals("mqtt.example", lan("/api/state")!!.getValue("mqtt").jsonObject.str("host"))
        app.back()
        tap(app.text(R.string.settings_change_wifi))
        app.click(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.wifi_enter_name))
        tap(app.text(R.string.settings_change_wifi))
        app.type(app.text(R.string.wifi_new_ssid), "Guest")
        app.click(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.wifi_change_sent, "Guest"))
        assertEquals("Guest", lan("/api/state")!!.getValue("wifi").jsonObject.str("ssid"))
        tap(app.text(R.string.reprovision_button))
        app.waitFor(app.text(R.string.reprovision_confirm_title))
        app.compose.onAllNodesWithText(app.text(R.string.reprovision_button))[1].performClick()
        app.waitFor(app.text(R.string.reprovision_sent))
        assertEquals(null, app.standIns.controller.lanUrl)
    }

    @Test
    fun firmwareCheckShowsTheUpdateAndRunsItToDone() {
        memberSettings()
        tap(app.compose.onAllNodesWithText(app.text(R.string.firmware_title)).onLast())
        app.waitFor(app.text(R.string.firmware_update_available_title))
        tap(app.compose.onNode(hasText(app.text(R.string.firmware_update)) and hasClickAction())) // exact: "Preveri posodobitve" holds it too
        waitOnClock(app.text(R.string.firmware_update_done), 30_000)
        val device = (cloud("v1/devices") as JsonArray)[0].jsonObject
        assertEquals("0.6.0", device.str("fw_version"))
    }
}
