package si.caldetec.pergola.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.stub.controller.ControllerStandIn

/** Issue 8, the control dashboard's cards: each job driven from welcome → control, checked on the controller's LAN API. */
@RunWith(RobolectricTestRunner::class)
class ControlJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun addControllerByAddressShowsItsEndpointsThenForgetsIt() {
        // A second controller that NSD never reports: reached only by its address.
        val seed = JsonObject(ControllerStandIn.defaultSeed() + mapOf(
            "device_id" to JsonPrimitive("B7E51A"),
            "endpoints" to Json.parseToJsonElement("""[{"type":"shade","name":"Garden shade","id":"0A0B0C"}]"""),
        ))
        // The seed replaces the default's device id and endpoints, because Map + keeps the right
        // side's value for an equal key. use closes this second controller when the block ends,
        // even if a check fails.
        ControllerStandIn(seed).start().use { second ->
            app.openControl().click("Menu").click("Connect or reconfigure").click(app.text(R.string.action_add_controller))
            // The invalid-address text is expected while the field holds no address yet.
            app.waitFor(app.text(R.string.manual_ip_invalid))
            val address = second.lanUrl!!.removePrefix("http://")
            // onNode fails when several nodes match, so exactly one text field must be on screen
            // here.
            app.compose.onNode(hasSetTextAction()).performTextReplacement(address)
            // Garden shade is the second controller's only endpoint, so seeing it shows the app
            // reached that controller by its address.
            app.click(app.text(R.string.action_add_controller)).waitFor("Garden shade")
            // Forget it through its own card's menu (the card named after the address).
            val top = app.compose.onNode(hasText(address)).fetchSemanticsNode().boundsInRoot.top
            val menus = app.compose.onAllNodes(hasContentDescription(app.text(R.string.action_more)))
            menus[menus.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.top - top) }.index].performClick()
            // Lets the opened menu appear before its item is clicked.
            app.settle()
            app.click(app.text(R.string.action_forget_controller)).click(app.text(R.string.action_remove))
            // Polls until the endpoint's name leaves the screen, for at most 10 s.
            app.gone("Garden shade")
        }
    }

    @Test
    fun roofOpensStopsAndClosesOnTheController() {
        app.openControl().click(app.text(R.string.action_up))
        // dir reads "1" while moving up, "0" when stopped and "-1" while moving down, as these
        // three checks use it.
        app.until("roof moving up") { endpoint("roof")["dir"] == "1" }
        // The 1.2 s of movement lets pos leave 0, which the stopped check below needs as pos > 0.
        app.settle(1200)
        app.click(app.text(R.string.action_stop))
        app.until("roof stopped part open") { endpoint("roof").let { it["dir"] == "0" && it["pos"]!!.toInt() > 0 } }
        app.click(app.text(R.string.action_down))
        app.until("roof moving down") { endpoint("roof")["dir"] == "-1" }
    }

    @Test
    fun addEndpointAndPairIt() {
        // The content description takes the controller's name, Pergola, as its format argument.
        app.openControl().click(app.text(R.string.cd_add_device_to, "Pergola"))
        app.click(app.text(R.string.device_shade)).click(app.text(R.string.action_continue))
        app.type(app.text(R.string.label_name), "Vrt").click(app.text(R.string.action_continue))
        app.click(app.text(R.string.action_send_pair_signal)).waitFor(app.text(R.string.done_added_paired))
        // Both checks read the controller itself: a shade with the typed name exists, and health
        // reports pairing active after the pair signal.
        check(app.endpoints().any { it["name"] == "Vrt" && it["type"] == "shade" })
        check(app.lan("/api/health")["pair"]!!.jsonObject["active"]!!.jsonPrimitive.content == "true")
        app.click(app.text(R.string.action_done)).waitFor("Vrt")
    }

    /**
     * first throws NoSuchElementException when no endpoint has that type.
     */
    private fun endpoint(type: String) = app.endpoints().first { it["type"] == type }
}

// Shared with ControlSheetJobsTest.

internal fun AppDriver.openControl() = click(text(R.string.action_skip)).click(text(R.string.action_control_now)).waitFor("Roof")

internal fun AppDriver.gone(text: String) {
    // The deadline is 10 s from now, so with 200 ms settles the loop runs about 50 rounds before
    // the check fails.
    val end = System.currentTimeMillis() + 10_000
    while (sees(text)) {
        check(System.currentTimeMillis() < end) { "\"$text\" stayed; the screen holds: ${screen()}" }
        settle(200)
    }
}

/** Waits until the controller's state satisfies [ok]. */
internal fun AppDriver.until(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // ok() is re-run each round. When it queries the controller, as every caller here does, each
    // round makes a fresh LAN login and fetch.
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "never: $what; the controller holds ${endpoints()}" }
        settle(200)
    }
}

/** The controller's endpoints as its LAN API reports them, each a map of field to plain value. */
internal fun AppDriver.endpoints() = lan("/api/state")["endpoints"]!!.jsonArray
    .map { e -> e.jsonObject.mapValues { (it.value as? JsonPrimitive)?.content } }

/** [path] on the controller stand-in's LAN API, after logging in as the app does; a [form] makes it a POST. */
internal fun AppDriver.lan(path: String, form: Map<String, String>? = null): JsonObject {
    val http = OkHttpClient()
    val url = standIns.controller.lanUrl
    // The login posts the controller's password as the pw form field.
    val login = Request.Builder().url("$url/api/login").post(FormBody.Builder().add("pw", standIns.controller.password).build())
    // Keeps only the name=value part of Set-Cookie, before the first ';', to send back as the
    // Cookie header.
    val sid = http.newCall(login.build()).execute().use { it.header("Set-Cookie")!!.substringBefore(';') }
    val request = Request.Builder().url(url + path).header("Cookie", sid)
    // Without a form the request stays a GET.
    form?.let { f -> request.post(FormBody.Builder().apply { f.forEach { (k, v) -> add(k, v) } }.build()) }
    // A blank body becomes {}, so an empty reply still gives an object. A reply that is not an
    // object makes jsonObject throw.
    return http.newCall(request.build()).execute().use { Json.parseToJsonElement(it.body!!.string().ifBlank { "{}" }).jsonObject }
}
