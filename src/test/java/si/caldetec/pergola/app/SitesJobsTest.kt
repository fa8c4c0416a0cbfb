package si.caldetec.pergola.app

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** Issue 9: the sites list and a site's detail, signed in as staff over the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class SitesJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun listShowsTheSeededSitesAndCreatesOne() {
        signInAsStaff().waitFor("Home")
        app.click("Create site").click(app.text(R.string.action_create))
        app.waitFor(app.text(R.string.create_site_error_name))
        app.type(app.text(R.string.create_site_name_label), "Vrt").click(app.text(R.string.action_create))
        app.waitFor(app.text(R.string.create_site_created, "Vrt")).waitFor("Vrt")
        check(cloud("v1/sites").jsonArray.any { it.jsonObject.str("name") == "Vrt" })
        // A snackbar still showing when a test ends keeps the next test's Compose from ever idling.
        app.settle(5_000)
    }

    @Test
    fun loadErrorOffersRetryAndLocalControl() {
        signInAsStaff().waitFor("Home").back()
        app.click(app.text(R.string.action_control_now))
        app.standIns.cloud.close()
        app.click("Menu").click("Sites")
        app.waitFor(app.text(R.string.sites_error_title))
        app.click(app.text(R.string.action_retry)).waitFor(app.text(R.string.sites_error_title))
        app.click(app.text(R.string.action_control_local)).waitFor("Menu")
    }

    @Test
    fun detailFollowsTheStreamAndSendsCommands() {
        signInAsStaff().click("Home").waitFor(app.text(R.string.stream_live))
        val site = cloud("v1/sites").jsonArray.first().jsonObject["id"]!!.jsonPrimitive.content
        val light = cloud("v1/sites/$site/entities").jsonArray.map { it.jsonObject }.first { it.str("kind") == "led" }
        // Pushed by the stand-in's stream after a command the app did not send.
        cloud("v1/entities/${light.str("id")}/command", """{"action":"on"}""")
        app.waitFor(app.text(R.string.status_on))
        app.click(app.text(R.string.action_open)).settle(1_000)
        val roof = cloud("v1/sites/$site/entities").jsonArray.map { it.jsonObject }.first { it.str("kind") == "roof" }
        check(roof["state"]!!.jsonObject.str("state") == "opening") { "roof: $roof" }
        app.standIns.cloud.close()
        app.click(app.text(R.string.action_stop))
        app.waitFor(app.text(R.string.error_cmd_unreachable, "Roof"))
    }

    private fun signInAsStaff(): AppDriver {
        return app.openLogin().signIn("installer@example.com", "installer-pass").waitFor(app.text(R.string.sites_title))
    }

    /** GET (or POST [body]) on the cloud stand-in as the staff account. */
    private fun cloud(path: String, body: String? = null) = app.cloud(path, body, "installer@example.com", "installer-pass")
}
