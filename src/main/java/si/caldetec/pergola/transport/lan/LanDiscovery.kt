/*
 * Browses the local network for the controllers' DNS-SD service through the framework NsdManager
 * and reports results to LanRegistry. start() installs a single discovery listener. Each found
 * service of the matching type is resolved, and a resolved service that has a host becomes a plain
 * HTTP endpoint, reported under its TXT id or its service name. idsByService remembers that id per
 * service name so a later loss is reported under the same id. stop() ends the browse and clears
 * the listener so start() can run again.
 */
package si.caldetec.pergola.transport.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import si.caldetec.pergola.domain.model.LanEndpoint

/**
 * mDNS / DNS-SD discovery for `_pergola._tcp`. Feeds the [LanRegistry].
 *
 * Implemented with the framework [NsdManager].
 */
@Singleton
class LanDiscovery @Inject constructor(
    @ApplicationContext private val context: Context,
    private val registry: LanRegistry,
) {
    private val nsdManager: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * Non-null while a browse is requested. It blocks a second start() and is the listener stop()
     * passes back to NsdManager.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // The id each resolved service was reported under, for its loss, which carries no TXT record.
    private val idsByService = ConcurrentHashMap<String, String>()

    /** Begin browsing for controllers. Idempotent while a browse is active. */
    fun start() {
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "discovery started: $serviceType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // A substring match, so a reported type with or without the trailing dot is
                // accepted.
                if (service.serviceType.contains(SERVICE_TYPE_SHORT)) {
                    resolve(service)
                }
            }

            // Removing the entry means a later resolve records the id afresh. A service that was
            // never resolved falls back to its TXT id. With neither, the registry is not told.
            override fun onServiceLost(service: NsdServiceInfo) {
                (idsByService.remove(service.serviceName) ?: deviceIdOf(service))?.let { registry.onLost(it) }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "start discovery failed: $errorCode")
                // A browse that never started doesn't block the next start().
                if (discoveryListener === this) discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
        }
        // Assigned before discoverServices, so the failure callback's identity check can match
        // this listener.
        discoveryListener = listener
        runCatching {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure { Log.w(TAG, "discoverServices threw", it); discoveryListener = null }
    }

    fun stop() {
        discoveryListener?.let { listener ->
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        // Cleared even if stopServiceDiscovery threw, so the next start() begins a fresh browse.
        discoveryListener = null
    }

    private fun resolve(service: NsdServiceInfo) {
        nsdManager.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve failed: $errorCode")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Without a host address no URL can be built, so the service is skipped and no id
                // is recorded.
                val host = serviceInfo.host?.hostAddress ?: return
                val port = serviceInfo.port
                val deviceId = deviceIdOf(serviceInfo) ?: serviceInfo.serviceName
                // Stored before notifying the registry, so a loss arriving afterwards maps back to
                // this id.
                idsByService[serviceInfo.serviceName] = deviceId
                val name = txt(serviceInfo, "name")
                registry.onDiscovered(
                    deviceId = deviceId,
                    endpoint = LanEndpoint(baseUrl = "http://$host:$port", hasPinnedCert = false),
                    name = name,
                )
            }
        })
    }

    private fun deviceIdOf(service: NsdServiceInfo): String? = txt(service, "id")

    /**
     * The value is decoded as UTF-8 by Kotlin's String(ByteArray). A missing value, a decode
     * failure or a blank result gives null, so callers fall back.
     */
    private fun txt(service: NsdServiceInfo, key: String): String? =
        service.attributes[key]?.let { runCatching { String(it) }.getOrNull() }?.takeIf { it.isNotBlank() }

    private companion object {
        const val TAG = "LanDiscovery"

        // DNS-SD service type the controllers advertise.
        const val SERVICE_TYPE = "_pergola._tcp."
        /**
         * Used only for the substring check on found services.
         */
        const val SERVICE_TYPE_SHORT = "_pergola._tcp"
    }
}
