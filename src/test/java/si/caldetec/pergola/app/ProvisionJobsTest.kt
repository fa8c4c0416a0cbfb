package si.caldetec.pergola.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.StandIns
import si.caldetec.pergola.designsystem.R

/** Issue 7, provisioning: an unprovisioned controller put on Wi-Fi over "Bluetooth", then controlled. */
@RunWith(RobolectricTestRunner::class)
class ProvisionJobsTest {
    @get:Rule
    val app = AppDriver(StandIns(joined = null))

    @Test
    fun provisionReportsWrongPasswordAndUnknownNetworkThenControlShowsTheController() {
        app.click(app.text(R.string.action_skip))
        app.click(app.text(R.string.action_set_up_device))
        app.click(app.text(R.string.action_allow_bluetooth))
        app.grant()
        app.click("MP-Pergola-C21C")
        app.click("Home")
        app.type(app.text(R.string.wifi_password), "wrong-pass")
        app.click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.error_setup_wrong_password))
        app.type(app.text(R.string.wifi_network_name), "Elsewhere")
        app.click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.error_setup_network_not_found, "Elsewhere"))
        app.type(app.text(R.string.wifi_network_name), "Home")
        app.type(app.text(R.string.wifi_password), "home-pass")
        app.click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.prov_device_ready), 30_000)
        app.waitFor(app.text(R.string.prov_device_on_wifi))
        app.click(app.text(R.string.action_control_now))
        // Control reaches the controller on the LAN and lists its endpoints.
        app.waitFor(app.standIns.controller.name).waitFor("Roof")
    }
}
