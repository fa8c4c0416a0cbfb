package si.caldetec.pergola.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** Issue 10: settings, MQTT and firmware, reached as a person reaches them, checked at the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val app = AppDriver()

    private fun memberSettings() {
        app.openLogin().signIn("member@example.com", "member-pass")
        openSettings()
    }

    private fun openSettings() {
        app.click("Menu")
        app.click("Settings")
        // The prefer-local switch showing marks that settings has opened.
        app.waitFor(app.text(R.string.settings_prefer_local))
    }

    @Test
    fun preferLocalOffSendsTheCommandThroughTheCloudThenSignOutLeavesTheAccount() {
        memberSettings()
        // Toggles prefer-local, which the test's name says turns it off, so Up below should go
        // through the cloud.
        app.click(app.text(R.string.settings_prefer_local))
        app.back()
        app.click(app.text(R.string.action_up))
        // The member's first site, whose entities are read below.
        val site = (app.cloud("v1/sites") as JsonArray)[0].jsonObject.str("id")
        app.settle(1_500)
        val roof = app.cloud("v1/sites/$site/entities").jsonArray.map { it.jsonObject }.first { it.str("name") == "Roof" }
        // The cloud's roof reads opening while the controller's first endpoint still has dir 0, so
        // the command did not go over the LAN.
        assertEquals("opening", roof.getValue("state").jsonObject.str("state"))
        assertEquals("0", app.lan("/api/state").getValue("endpoints").jsonArray[0].jsonObject.str("dir"))
        openSettings()
        // After sign-out, the advanced page must describe the account as signed out.
        app.click(app.text(R.string.action_sign_out))
        app.click(app.text(R.string.action_advanced))
        app.waitFor(app.text(R.string.settings_account_signed_out_desc))
    }

    @Test
    fun mqttRoundTripsThenWifiChangeAndReprovisionReachTheController() {
        // Seeds the controller's MQTT settings over the LAN before the app reads them, so
        // broker.local must appear in the form.
        app.lan("/config", mapOf("mhost" to "broker.local", "mport" to "1884", "muser" to "pergola"))
        app.click(app.text(R.string.action_skip))
        app.click(app.text(R.string.action_advanced))
        app.click(app.text(R.string.mqtt_title))
        app.waitFor("broker.local")
        app.type(app.text(R.string.mqtt_host), "mqtt.example")
        app.click(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.mqtt_save_sent))
        // The saved host must be on the controller, not just acknowledged by the app.
        assertEquals("mqtt.example", app.lan("/api/state").getValue("mqtt").jsonObject.str("host"))
        app.back()
        app.click(app.text(R.string.settings_change_wifi))
        // Saving with no network name must ask for one. The next attempt, with Guest, must reach
        // the controller.
        app.click(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.wifi_enter_name))
        app.click(app.text(R.string.settings_change_wifi))
        app.type(app.text(R.string.wifi_new_ssid), "Guest")
        app.click(app.text(R.string.action_save))
        app.waitFor(app.text(R.string.wifi_change_sent, "Guest"))
        assertEquals("Guest", app.lan("/api/state").getValue("wifi").jsonObject.str("ssid"))
        app.click(app.text(R.string.reprovision_button))
        app.waitFor(app.text(R.string.reprovision_confirm_title))
        // The confirm dialog shows a second reprovision button, and that second match is the one
        // clicked.
        app.click(app.text(R.string.reprovision_button), 2)
        app.waitFor(app.text(R.string.reprovision_sent))
        assertEquals(null, app.standIns.controller.lanUrl)
    }

    @Test
    fun firmwareCheckShowsTheUpdateAndRunsItToDone() {
        memberSettings()
        app.click(app.text(R.string.firmware_title))
        app.waitFor(app.text(R.string.firmware_update_available_title))
        app.click(app.text(R.string.firmware_update))
        // Up to 30 s is allowed for the update to run to done.
        app.waitFor(app.text(R.string.firmware_update_done), 30_000)
        val device = (app.cloud("v1/devices") as JsonArray)[0].jsonObject
        // The cloud must now list the first device at the updated firmware version.
        assertEquals("0.6.0", device.str("fw_version"))
    }
}

/** GET (or POST [body]) [path] on the cloud stand-in as the account [email] signs in to (the member by default). */
internal fun AppDriver.cloud(
    path: String, body: String? = null, email: String = "member@example.com", password: String = "member-pass",
): JsonElement {
    val http = OkHttpClient()
    fun call(path: String, body: String?, token: String?): JsonElement {
        // Every request carries the X-Pergola-Request header. A token adds the bearer header, and
        // a body makes it a JSON POST.
        val request = Request.Builder().url(standIns.cloud.url + path).header("X-Pergola-Request", "1")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply { body?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()
        // A blank or non-JSON reply makes the parse throw.
        return http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()) }
    }
    // The login is itself a call with no token, and its access_token authorizes the real request.
    val login = call("v1/auth/login", """{"email":"$email","password":"$password"}""", null)
    return call(path, body, login.jsonObject.str("access_token"))
}

/**
 * getValue throws on a missing key, and jsonPrimitive throws when the value is an object or array.
 */
internal fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
