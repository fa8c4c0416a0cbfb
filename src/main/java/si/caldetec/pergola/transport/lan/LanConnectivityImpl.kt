package si.caldetec.pergola.transport.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.LanEndpoint
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.transport.DiscoveredController
import si.caldetec.pergola.domain.transport.LanConnectivity

/**
 * Default [LanConnectivity].
 *
 * Runs the [LanDiscovery] browse and a default-network callback that notifies the
 * shared [LanRegistry]. It delegates add/forget to the registry and the saved
 * devices, and exposes the registry's targets as discovered controllers.
 */
@Singleton
class LanConnectivityImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val discovery: LanDiscovery,
    private val registry: LanRegistry,
    private val localDevices: LocalDeviceRepository,
) : LanConnectivity {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the seeding or reconcile
     * coroutines.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Null if the service is unavailable, in which case the network callback is never registered.
     */
    private val connectivityManager: ConnectivityManager? by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private val reconcileMutex = Mutex()

    override fun start() {
        // Hand each saved device with a typed host to the registry; for the others
        // only pass on the saved password.
        scope.launch {
            // Takes a single snapshot. Devices saved after this point are not seeded here.
            for (device in localDevices.devices.first()) {
                if (device.host.isNotBlank()) {
                    registry.onManual(
                        device.id,
                        LanEndpoint(baseUrl = httpBaseUrl(device.host), hasPinnedCert = false),
                        device.password ?: DEFAULT_CONTROLLER_PASSWORD,
                    )
                } else {
                    device.password?.let { registry.setPassword(device.id, it) }
                }
            }
        }
        // Runs without waiting for the seeding coroutine above, so discovery can report targets
        // before saved devices reach the registry.
        discovery.start()
        registerNetworkCallback()
        startReconciling()
    }

    private var reconcileJob: Job? = null

    /**
     * Re-runs [reconcile] whenever the saved devices or the registry's targets
     * change. Failures of a single pass are ignored.
     */
    private fun startReconciling() {
        // stop does not cancel this job, so after stop and start the original pass keeps running
        // and no second one is launched.
        if (reconcileJob != null) return
        reconcileJob = scope.launch {
            // combine emits only after both flows have emitted at least once. runCatching keeps
            // one failed pass from ending the collection.
            localDevices.devices.combine(registry.targets) { devices, targets -> devices to targets }
                .collect { runCatching { reconcile(it.first, it.second) } }
        }
    }

    /**
     * Folds a BLE-named saved record into the record of the LAN target that
     * reports the same hardware key, after folding typed-address records.
     */
    private suspend fun reconcile(saved: List<LocalDevice>, targets: Map<String, LanTarget>) {
        foldTypedAddressRecords(saved)
        // Only BLE-named records are candidates for folding.
        val bleRecords = saved.filter { ControllerIdentity.isBleName(it.id) }
        if (bleRecords.isEmpty()) return
        // The fold above must finish before this lock is taken. Mutex is not reentrant, and the
        // fold takes the same lock, so calling it from inside this block would suspend forever.
        reconcileMutex.withLock {
            for (rec in bleRecords) {
                // Records whose id yields no hardware key cannot be matched and are skipped.
                val hw = ControllerIdentity.hwKey(rec.id) ?: continue
                // A different device's LAN target reporting the same hwKey; only an
                // unambiguous single match is used.
                val lan = targets.values
                    .filter { it.deviceId != rec.id && it.endpoint.baseUrl.isNotBlank() && it.hwKey == hw }
                    .singleOrNull() ?: continue
                val reportedHost = hostOf(lan.endpoint)
                val existing = localDevices.get(lan.deviceId)
                val merged = if (existing != null) {
                    // Keep the LAN record's name unless it is blank or just its id or
                    // host; then take the BLE record's name if it has one. Other
                    // fields prefer the LAN record and fall back to the BLE record;
                    // the earliest non-zero addedAtEpochMs is kept.
                    val lanReportedName = existing.name.takeIf {
                        // A name equal to the id or host is a placeholder, not a reported name.
                        it.isNotBlank() && it != existing.id && it != existing.host
                    }
                    existing.copy(
                        name = lanReportedName ?: rec.name.takeIf { it.isNotBlank() } ?: existing.name,
                        host = existing.host.ifBlank { reportedHost },
                        ssid = existing.ssid.ifBlank { rec.ssid },
                        password = existing.password ?: rec.password,
                        addedAtEpochMs = listOf(existing.addedAtEpochMs, rec.addedAtEpochMs)
                            .filter { it > 0 }
                            .minOrNull() ?: 0L,
                        cloudId = existing.cloudId ?: rec.cloudId,
                    )
                } else {
                    // No saved LAN record yet — build one from the BLE record under
                    // the reported identity.
                    LocalDevice(
                        id = lan.deviceId,
                        name = rec.name.ifBlank { lan.name ?: "" },
                        host = reportedHost,
                        ssid = rec.ssid,
                        password = rec.password,
                        addedAtEpochMs = rec.addedAtEpochMs,
                        cloudId = rec.cloudId,
                    )
                }
                localDevices.replace(rec.id, merged)
                // The password is pushed under the LAN id, because the BLE id is being dropped.
                merged.password?.let { registry.setPassword(lan.deviceId, it) }
                // The BLE record's id is gone; drop it from the registry.
                registry.onLost(rec.id)
            }
        }
    }

    /**
     * Folds a typed-address record (id == host) into a distinct saved record with a
     * hardware id on the same host. The hardware record's name is kept unless it is
     * blank or just its id or host, in which case a real typed name is used.
     */
    private suspend fun foldTypedAddressRecords(saved: List<LocalDevice>) {
        // A typed-address record has its id equal to its host, which is how addManual saves it.
        val typed = saved.filter { it.host.isNotBlank() && it.id == it.host }
        if (typed.isEmpty()) return
        reconcileMutex.withLock {
            for (typedRec in typed) {
                // The first distinct HW-id record sharing the typed record's host.
                val hwRec = saved.firstOrNull {
                    // BLE-named records are left to reconcile, which matches them by the LAN
                    // target's hwKey instead.
                    it.id != typedRec.id &&
                        it.host == typedRec.host &&
                        ControllerIdentity.hwKey(it.id) != null &&
                        !ControllerIdentity.isBleName(it.id)
                } ?: continue
                // Reads the stored copy rather than the snapshot, because the snapshot can be
                // older than what is now saved. If the record is gone, it is skipped.
                val hwLocal = localDevices.get(hwRec.id) ?: continue
                // A name equal to the host is the placeholder addManual writes, so it does not
                // count as a typed name.
                val typedName = typedRec.name.takeIf { it.isNotBlank() && it != typedRec.host }
                val hwNameDegenerate = hwLocal.name.isBlank() ||
                    hwLocal.name == hwLocal.id ||
                    hwLocal.name == hwLocal.host
                val merged = hwLocal.copy(
                    name = if (hwNameDegenerate && typedName != null) typedName else hwLocal.name,
                    password = hwLocal.password ?: typedRec.password,
                    cloudId = hwLocal.cloudId ?: typedRec.cloudId,
                )
                localDevices.replace(typedRec.id, merged)
                // The typed id is gone; drop it from the registry.
                registry.onLost(typedRec.id)
            }
        }
    }

    private fun hostOf(endpoint: LanEndpoint): String =
        endpoint.baseUrl.substringAfter("://").substringBefore("/").substringBefore(":")

    override suspend fun addManual(host: String) {
        val addr = host.trim()
        if (addr.isEmpty()) return
        // The trimmed address itself becomes the id. This is what later lets
        // foldTypedAddressRecords find the record.
        val deviceId = addr
        registry.onManual(
            deviceId,
            LanEndpoint(baseUrl = httpBaseUrl(addr), hasPinnedCert = false),
            DEFAULT_CONTROLLER_PASSWORD,
        )
        localDevices.upsert(
            LocalDevice(
                id = deviceId,
                name = addr,
                host = addr,
                password = DEFAULT_CONTROLLER_PASSWORD,
                addedAtEpochMs = System.currentTimeMillis(),
            )
        )
    }

    override suspend fun changeHost(deviceId: String, host: String) {
        val addr = host.trim()
        if (addr.isEmpty()) return
        registry.setEndpoint(deviceId, LanEndpoint(baseUrl = httpBaseUrl(addr), hasPinnedCert = false))
    }

    override suspend fun forget(deviceId: String) {
        registry.forget(deviceId)
        localDevices.remove(deviceId)
        // Also remove saved records that are the same controller under another id.
        val siblings = localDevices.devices.first()
        for (rec in siblings) {
            if (rec.id != deviceId && ControllerIdentity.same(rec.id, deviceId)) {
                localDevices.remove(rec.id)
            }
        }
    }

    override fun stop() {
        discovery.stop()
        networkCallback?.let { cb ->
            runCatching { connectivityManager?.unregisterNetworkCallback(cb) }
        }
        // Cleared so that a later start registers a fresh callback.
        networkCallback = null
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = connectivityManager ?: return
        // Notify the registry whenever the default network appears or goes away.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                registry.onNetworkChanged()
            }

            override fun onLost(network: Network) {
                registry.onNetworkChanged()
            }
        }
        // Set before registering and cleared on failure, so the guard above lets a later start try
        // again.
        networkCallback = callback
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            // Registration failure is non-fatal.
            .onFailure { networkCallback = null }
    }

    override val discovered: Flow<List<DiscoveredController>> =
        registry.targets.map { map ->
            map.values
                .filter { it.endpoint.baseUrl.isNotBlank() }
                .map { target ->
                    DiscoveredController(
                        id = target.deviceId,
                        name = target.name ?: target.deviceId,
                        host = target.endpoint.baseUrl
                            .substringAfter("://")
                            .substringBefore(":"),
                        // The controller-reported identity.
                        reportedHwKey = target.reportedHwKey,
                        reportedCloudId = target.reportedCloudId,
                    )
                }
        }

    private fun httpBaseUrl(host: String): String = "http://$host"
}
