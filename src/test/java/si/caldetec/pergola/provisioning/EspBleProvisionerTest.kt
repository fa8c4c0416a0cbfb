/*
 * Drives EspBleProvisioner under Robolectric through a whole run: a BLE scan that finds one
 * controller, a connect, a Wi-Fi scan, two refused attempts and one that joins. The provisioner
 * and its LanConnectivityImpl share one LanRegistry and one LocalDeviceRepositoryImpl. That is why
 * the test can read the saved credentials from both at the end.
 */
package si.caldetec.pergola.provisioning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.StandIns
import si.caldetec.pergola.data.repository.LocalDeviceRepositoryImpl
import si.caldetec.pergola.domain.model.ProvisionResult
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.transport.lan.LanConnectivityImpl
import si.caldetec.pergola.transport.lan.LanDiscovery
import si.caldetec.pergola.transport.lan.LanRegistry

/** BLE provisioning through the com.espressif.provisioning replacement against an unprovisioned controller stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EspBleProvisionerTest {
    /**
     * joined = null is what AppRun passes for --fresh. The controller then starts unprovisioned
     * and advertising over Bluetooth, the state the BLE scan below needs.
     */
    @get:Rule
    val standIns = StandIns(joined = null)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val registry = LanRegistry()
    private val localDevices = LocalDeviceRepositoryImpl(context)
    private val provisioner =
        EspBleProvisioner(context, localDevices, registry, LanConnectivityImpl(context, LanDiscovery(context, registry), registry, localDevices))

    @Test
    fun scansConnectsListsNetworksAndProvisions() = runBlocking {
        // last() waits for the scan flow to complete and takes its final emission; single() then
        // fails the test unless exactly one controller was found.
        val found = (provisioner.scan().last() as DataResult.Success).data.single()
        assertEquals("MP-Pergola-C21C", found.name)
        assertEquals(DataResult.Success(Unit), provisioner.connect(found))
        assertEquals(
            listOf(WifiNetwork("Guest", -67, false), WifiNetwork("Home", -48, true), WifiNetwork("Neighbour", -82, true)),
            (provisioner.scanWifi() as DataResult.Success).data,
        )

        // The two refusals the wizard tells apart; the session stays for the next try.
        assertEquals(DataResult.Failure(PergolaError.Api(0, "wifi_auth_failed", null)), provisioner.provision("Home", "nope") {})
        assertEquals(DataResult.Failure(PergolaError.Api(0, "wifi_not_found", null)), provisioner.provision("Elsewhere", "x") {})

        // Runs in async so the loop below can keep reporting the controller every 50 ms while the
        // call is pending; runBlocking's single thread switches between the two at each delay.
        val joined = async { provisioner.provision("Home", "home-pass") {} }
        // Once on Wi-Fi the controller answers mDNS, which the app's own discovery hears.
        while (!joined.isCompleted) { standIns.reportController(); delay(50) }
        val lan = standIns.controller.lanUrl!!.removePrefix("http://")
        assertEquals(DataResult.Success(ProvisionResult("A1C21C", lan.substringBefore(':'), "MP-Pergola-C21C", onLan = true)), joined.await())
        val saved = localDevices.get("A1C21C")!!
        // The saved password is pergola-admin, not the home-pass given for the Wi-Fi, and the
        // registry target checked next carries the same one.
        assertEquals(listOf("Home", "pergola-admin"), listOf(saved.ssid, saved.password))
        assertEquals("pergola-admin", registry.target("A1C21C")?.password)
    }
}
