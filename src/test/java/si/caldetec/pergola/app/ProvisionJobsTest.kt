/*
 * Covers putting an unprovisioned controller on Wi-Fi and, as staff, claiming a controller into a
 * site. The rule's StandIns(joined = null) starts the controller off Wi-Fi, so the provisioning
 * test reaches it only through its provisioning side until it joins Home. The claim tests share
 * openClaimWizard, which signs in as the installer and opens the wizard from the sites list. They
 * differ in whether an existing site or a newly created one takes the claim.
 */
package si.caldetec.pergola.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.StandIns
import si.caldetec.pergola.designsystem.R

/**
 * Issue 7: an unprovisioned controller put on Wi-Fi over "Bluetooth", then controlled; and the claim wizard that
 * staff open from the sites list.
 */
@RunWith(RobolectricTestRunner::class)
class ProvisionJobsTest {
    @get:Rule
    val app = AppDriver(StandIns(joined = null))

    @Test
    fun provisionReportsWrongPasswordAndUnknownNetworkThenControlShowsTheController() {
        app.click(app.text(R.string.action_skip))
        app.click(app.text(R.string.action_set_up_device))
        app.click(app.text(R.string.action_allow_bluetooth))
        // grant answers the Bluetooth permission request that the previous click raised.
        app.grant()
        app.click("MP-Pergola-C21C")
        app.click("Home")
        // A wrong password and then an unknown network must each be reported with its own error
        // before the Home and home-pass pair succeeds.
        app.type(app.text(R.string.wifi_password), "wrong-pass")
        app.click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.error_setup_wrong_password))
        app.type(app.text(R.string.wifi_network_name), "Elsewhere")
        app.click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.error_setup_network_not_found, "Elsewhere"))
        app.type(app.text(R.string.wifi_network_name), "Home")
        app.type(app.text(R.string.wifi_password), "home-pass")
        app.click(app.text(R.string.action_continue))
        // Up to 30 s is allowed for the controller to join Wi-Fi and report ready.
        app.waitFor(app.text(R.string.prov_device_ready), 30_000)
        app.waitFor(app.text(R.string.prov_device_on_wifi))
        app.click(app.text(R.string.action_control_now))
        // Control reaches the controller on the LAN and lists its endpoints.
        app.waitFor(app.standIns.controller.name).waitFor("Roof")
    }

    @Test
    fun claimIntoAnExistingSiteRefusesABadCodeAndTakesOneFromAQrCode() {
        // Home, the installer's existing site, takes the claim.
        openClaimWizard().click("Home").click(app.text(R.string.action_continue))
        app.type(app.text(R.string.claim_code_label), "not-a-code").click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.claim_error_format))
        // The camera permission is granted before the scanner can take the code.
        app.click(app.text(R.string.action_scan_qr)).click(app.text(R.string.action_allow_camera)).grant()
        // The claim parameter of this payload carries CLAIM_CODE, which the code field must show
        // next.
        app.scan("pergola://prov?id=A1C21C&pop=mppergola&claim=$CLAIM_CODE")
        app.waitFor(CLAIM_CODE).click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.claim_done_body)).waitFor("Home")
    }

    @Test
    fun claimIntoANewSite() {
        openClaimWizard().click(app.text(R.string.action_new_site))
        app.type(app.text(R.string.create_site_name_label), "Terasa").click(app.text(R.string.action_create_site))
        app.type(app.text(R.string.claim_code_label), CLAIM_CODE).click(app.text(R.string.action_continue))
        app.waitFor(app.text(R.string.claim_done_body)).waitFor("Terasa")
    }

    private fun openClaimWizard(): AppDriver {
        // Waiting for the sites title makes sure sign-in finished before Add device is looked for.
        app.openLogin().signIn("installer@example.com", "installer-pass").waitFor(app.text(R.string.sites_title))
        return app.click(app.text(R.string.action_add_device)).waitFor(app.text(R.string.claim_step_site_title))
    }

    private companion object {
        /** The cloud stand-in's claim code (its seed.json). */
        const val CLAIM_CODE = "7d3f2a10-4c5b-4e6f-8a9b-0c1d2e3f4a5b.PERGOLA-2025"
    }
}
