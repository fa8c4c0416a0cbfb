package si.caldetec.pergola

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.URI
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.stub.cloud.CloudStandIn
import si.caldetec.pergola.stub.controller.ControllerStandIn

/**
 * The host's part around the app, for the tests that run it and for [si.caldetec.pergola.run.AppRun]: the
 * cloud and controller stand-ins on loopback, the app pointed at them through its settings, and Android's
 * mDNS played by reporting the controller to the app's own discovery listeners.
 *
 * [joined] is the Wi-Fi the controller starts on; null starts it unprovisioned, advertising over "BLE".
 */
class StandIns(private val joined: String? = "Home") : ExternalResource() {
    lateinit var cloud: CloudStandIn
    lateinit var controller: ControllerStandIn
    private val reported = mutableSetOf<NsdManager.DiscoveryListener>()

    // Before any of the app's objects exist: the test's own fields may build some.
    init {
        freshProcess()
    }

    override fun before() {
        cloud = CloudStandIn().start()
        controller = ControllerStandIn(ControllerStandIn.defaultSeed(), joined).start()
        System.setProperty(AppSettings.CLOUD_URL_PROPERTY, cloud.url)
        System.setProperty(PROVISIONING_URL_PROPERTY, controller.provisioningUrl)
    }

    override fun after() {
        System.clearProperty(AppSettings.CLOUD_URL_PROPERTY)
        System.clearProperty(PROVISIONING_URL_PROPERTY)
        controller.close()
        cloud.close()
    }

    /**
     * Reports the controller, while it is on Wi-Fi, to every discovery listener the app registered since the
     * last report, and resolves it to its LAN address; each time it comes back on Wi-Fi, to every listener again.
     * Returns how many listeners were told.
     */
    fun reportController(context: Context = ApplicationProvider.getApplicationContext()): Int {
        val lan = controller.lanUrl?.let(URI::create) ?: return 0.also { reported.clear() }
        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val fresh = nsd.getDiscoveryListeners(SERVICE_TYPE).orEmpty().filter { reported.add(it) }
        fresh.forEach { listener ->
            val info = NsdServiceInfo().apply {
                serviceName = controller.name
                serviceType = SERVICE_TYPE
                host = InetAddress.getByName(lan.host)
                port = lan.port
                setAttribute("id", controller.deviceId)
                setAttribute("name", controller.name)
            }
            listener.onServiceFound(info)
            nsd.getResolveListeners(info).orEmpty().forEach { it.onServiceResolved(info) }
        }
        return fresh.size
    }

    /**
     * Each test is a new start of the app, as a new process would be: the app's DataStore delegates keep their
     * store for the whole process (here, the whole test run), so they are emptied to open the new app's files.
     */
    private fun freshProcess() {
        listOf(
            "si.caldetec.pergola.data.repository.LocalDeviceRepositoryImplKt" to "localDevicesStore\$delegate",
            "si.caldetec.pergola.data.repository.SettingsRepositoryImplKt" to "dataStore\$delegate",
        ).forEach { (owner, field) ->
            val delegate = Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }

    companion object {
        /** Where the com.espressif.provisioning replacement finds the controller's provisioning side. */
        const val PROVISIONING_URL_PROPERTY = "pergola.stub.provisioning.url"
        private const val SERVICE_TYPE = "_pergola._tcp."
    }
}
