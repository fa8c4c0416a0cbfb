/*
 * Drives BLE provisioning of ESP-based pergola controllers through the ESP provisioning library.
 * scan searches for devices whose names start with SERVICE_NAME_PREFIX, and connect opens a
 * Security 1 session whose ESPDevice is kept in espDevice. scanWifi, provision, controllerInfo and
 * pushCloudIdentity work on that device until disconnect clears it. Connection outcomes arrive as
 * EventBus events, and onDeviceConnectionEvent hands them back to the suspended connect through
 * the shared connectCont. Once the controller joins WiFi, provision waits for it on the LAN, works
 * out its id and host, and stores it in the local device repository.
 */
package si.caldetec.pergola.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import si.caldetec.pergola.domain.model.BleControllerInfo
import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.model.ProvisionResult
import si.caldetec.pergola.domain.model.ProvisionableDevice
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.repository.BleProvisioning
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.transport.lan.LanRegistry
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * As a singleton it holds one BLE session at a time, so espDevice, connectCont and sessionInfo are
 * shared by every caller and a new connect replaces the previous session's device.
 */
@Singleton
class EspBleProvisioner
@Inject
constructor(
    @ApplicationContext private val context: Context,
    private val localDevices: LocalDeviceRepository,
    private val lanRegistry: LanRegistry,
    private val lanConnectivity: LanConnectivity,
) : BleProvisioning {

    // Built from the injected application context, so the manager does not hold on to a
    // shorter-lived context.
    private val manager = ESPProvisionManager.getInstance(context)
    // Unknown keys are ignored so that controller replies with extra fields still decode into the
    // DTOs below.
    private val json = Json { ignoreUnknownKeys = true }
    // Keyed by BLE address; connect looks up ProvisionableDevice.address here and fails with
    // Unreachable when there is no entry.
    internal val handles: MutableMap<String, BleHandle> = LinkedHashMap()
    // Written by connect on the coroutine side and read by onDeviceConnectionEvent on the main
    // thread, hence volatile. It is non-null only while a connect is waiting.
    @Volatile internal var connectCont: CancellableContinuation<DataResult<Unit>>? = null
    @Volatile private var espDevice: ESPDevice? = null
    /** Last info read by [controllerInfo]; [provision] falls back to it when a fresh read fails. */
    @Volatile private var sessionInfo: DeviceInfoDto? = null

    // Registration is what makes the @Subscribe handler below receive the library's
    // DeviceConnectionEvent posts.
    init {
        EventBus.getDefault().register(this)
    }

    override fun scan(): Flow<DataResult<List<ProvisionableDevice>>> = callbackFlow {
        // Created fresh for each collection of the flow, so separate scans do not share results.
        val seen = LinkedHashMap<String, ProvisionableDevice>()
        val listener = ScanListener(this, this@EspBleProvisioner, seen)
        manager.searchBleEspDevices(SERVICE_NAME_PREFIX, listener)
        // Stops the BLE scan when the collector cancels or the channel closes. runCatching
        // swallows errors from stopping.
        awaitClose { runCatching { manager.stopBleScan() } }
    }

    override suspend fun connect(device: ProvisionableDevice): DataResult<Unit> {
        val handle =
            handles[device.address]
                ?: return DataResult.Failure(PergolaError.Unreachable())
        val esp =
            manager.createESPDevice(
                ESPConstants.TransportType.TRANSPORT_BLE,
                ESPConstants.SecurityType.SECURITY_1,
            )
        espDevice = esp
        // Drops info cached from an earlier session so that provision cannot fall back to another
        // controller's data.
        sessionInfo = null
        // When the 20 s timeout hits, the inner continuation is cancelled (which runs
        // ConnectCancelHandler) and the null result takes the branch below.
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                suspendCancellableCoroutine<DataResult<Unit>> { cont ->
                    connectCont = cont
                    // Registered before connectBLEDevice is called, so a cancellation is handled
                    // even if no event ever arrives.
                    cont.invokeOnCancellation(ConnectCancelHandler(this@EspBleProvisioner))
                    esp.connectBLEDevice(handle.device, handle.serviceUuid ?: "")
                }
            }
            ?: run {
                // Clears the waiter so that a connection event arriving late is ignored by the
                // handler.
                connectCont = null
                DataResult.Failure(PergolaError.Unreachable())
            }
    }

    // Runs on the main thread. Returns early when no connect is waiting, so events outside a
    // connect attempt have no effect.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceConnectionEvent(event: DeviceConnectionEvent) {
        val cont = connectCont ?: return
        when (event.eventType) {
            ESPConstants.EVENT_DEVICE_CONNECTED -> {
                // Sets the proof of possession for the Security 1 session once the link is up. A
                // failure here is swallowed and does not turn the connect into a failure.
                runCatching { espDevice?.setProofOfPossession(PROOF_OF_POSSESSION) }
                // Cleared before resuming, so a later DISCONNECTED event for the same session
                // finds no waiter and cannot resume twice.
                connectCont = null
                if (cont.isActive) cont.resume(DataResult.Success(Unit))
            }
            // Both a failed connection and a disconnect during the wait end the connect as
            // Unreachable.
            ESPConstants.EVENT_DEVICE_CONNECTION_FAILED,
            ESPConstants.EVENT_DEVICE_DISCONNECTED -> {
                connectCont = null
                if (cont.isActive) {
                    cont.resume(DataResult.Failure(PergolaError.Unreachable()))
                }
            }
        }
    }

    // Needs a prior successful connect. Without one it returns notConnected, and after 15 s
    // without a callback it returns Unreachable.
    override suspend fun scanWifi(): DataResult<List<WifiNetwork>> {
        val esp = espDevice ?: return notConnected()
        return withTimeoutOrNull(WIFI_SCAN_TIMEOUT_MS) {
                suspendCancellableCoroutine<DataResult<List<WifiNetwork>>> { cont ->
                    esp.scanNetworks(
                        object : WiFiScanListener {
                            // Any non-zero security value marks the network as secured. distinctBy
                            // keeps the first entry per SSID in the order received, so of two
                            // "Home" entries with rssi -70 then -40, the -70 one stays. The list
                            // is then sorted by SSID.
                            override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>) {
                                if (cont.isActive) {
                                    cont.resume(
                                        DataResult.Success(
                                            wifiList
                                                .map { WifiNetwork(it.wifiName, it.rssi, it.security != 0) }
                                                .distinctBy { it.ssid }
                                                .sortedBy { it.ssid }
                                        )
                                    )
                                }
                            }

                            override fun onWiFiScanFailed(e: Exception?) {
                                // The check on isActive keeps a callback that arrives after a
                                // timeout from resuming a cancelled continuation.
                                if (cont.isActive) cont.resume(DataResult.Failure(PergolaError.Unknown(e)))
                            }
                        }
                    )
                }
            }
            ?: DataResult.Failure(PergolaError.Unreachable())
    }

    override suspend fun provision(
        ssid: String,
        password: String,
        onJoined: suspend () -> Unit,
    ): DataResult<ProvisionResult> {
        // The 40 s timeout covers only the WiFi join step. The info read and the LAN wait below
        // have their own timeouts.
        val esp = espDevice ?: return notConnected()
        val joined =
            withTimeoutOrNull(PROVISION_TIMEOUT_MS) { provisionJoined(esp, ssid, password, this@EspBleProvisioner) }
                ?: DataResult.Failure(PergolaError.Unreachable())
        if (joined is DataResult.Failure) return joined
        // Taken before onJoined runs, so time spent in the callback does not narrow the LAN
        // freshness window.
        val joinedAt = System.currentTimeMillis()
        // onJoined is best-effort: only cancellation is passed on.
        try {
            onJoined()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // An empty string when the name cannot be read, so the blank checks below skip it.
        val bleName = runCatching { esp.deviceName }.getOrNull().orEmpty()
        // A fresh read wins; the info cached by controllerInfo() is the fallback.
        val info = readDeviceInfo(esp) ?: sessionInfo
        val token = info?.token
        // Id used until the controller reports its own one on the LAN.
        val provisionalId =
            info?.deviceId?.takeIf { it.isNotBlank() } ?: bleName.ifBlank { "mp-pergola" }
        lanRegistry.unforget(provisionalId)
        // Started before awaitOnLan, which reads lanRegistry.targets.
        lanConnectivity.start()
        val onNetwork =
            if (phoneOnWifi()) {
                // LAN entries count if seen up to 2 s before provisioning finished. For example, a
                // join at 100_000 ms accepts entries with lastSeenAt of 98_000 or later, so
                // an older entry for the same controller does not match.
                awaitOnLan(provisionalId, joinedAt - 2_000L)
            } else {
                // When the phone has no WiFi network the controller cannot be seen on the LAN, so
                // the wait is skipped.
                null
            }
        val deviceId = onNetwork?.deviceId ?: provisionalId
        // Host part of the LAN endpoint's base URL, else the IP the controller reported over BLE.
        val host =
            onNetwork?.endpoint
                ?.baseUrl
                ?.substringAfter("://")
                ?.substringBefore("/")
                ?.substringBefore(":")
                ?: info?.ip
        // Looked up by the final id, so an entry saved under the LAN-reported id keeps its name,
        // date and password.
        val existing = localDevices.get(deviceId)
        val name =
            existing?.name?.takeUnless { it.isBlank() || it == existing.host || it == existing.id }
                ?: bleName.takeIf { it.isNotBlank() }
                ?: deviceId
        // Keeps the first-added time of an existing entry. Zero or less counts as unset.
        val addedAt = existing?.addedAtEpochMs?.takeIf { it > 0L } ?: System.currentTimeMillis()
        val device =
            LocalDevice(
                id = deviceId,
                name = name,
                host = host.orEmpty(),
                ssid = ssid,
                password = token ?: existing?.password,
                addedAtEpochMs = addedAt,
            )
        // The controller reported a different id on the LAN: move the provisional entry over.
        if (deviceId != provisionalId) {
            localDevices.replace(provisionalId, device)
        } else {
            localDevices.upsert(device)
        }
        if (token != null) {
            lanRegistry.setPassword(deviceId, token)
        }
        // The last field reports whether the controller was found on the LAN. The host may be null
        // when neither the LAN nor the BLE info gave one.
        return DataResult.Success(
            ProvisionResult(
                deviceId,
                host,
                device.name,
                onNetwork != null,
            )
        )
    }

    /**
     * Controller info via the pergola-info BLE endpoint (JSON {"device_id",
     * "ip","token", "hw","fw","cloud","hold"}). A successful read is cached for [provision].
     * Null when no device is connected, the read fails, or neither the reported hw nor the
     * BLE device name is a controller BLE name.
     */
    override suspend fun controllerInfo(): BleControllerInfo? {
        // Null without a connected device or when the info read fails. In both cases sessionInfo
        // is left as it was.
        val esp = espDevice ?: return null
        val info = readDeviceInfo(esp) ?: return null
        // Cached before the hardware check, so provision can still fall back to it even when this
        // call returns null.
        sessionInfo = info
        val hw =
            info.hw?.takeIf { ControllerIdentity.isBleName(it) }
                ?: runCatching { esp.deviceName }.getOrNull()?.takeIf { ControllerIdentity.isBleName(it) }
                ?: return null
        // Missing or blank device_id and fw become null. cloud and hold are true only when
        // reported as true.
        return BleControllerInfo(
            hardwareId = hw,
            deviceId = info.deviceId?.takeIf { it.isNotBlank() },
            firmware = info.fw?.takeIf { it.isNotBlank() },
            cloud = info.cloud == true,
            linkAfterWifi = info.hold == true,
        )
    }

    /**
     * Writes the cloud identity to the pergola-cloud endpoint as "did=…\ndpw=…".
     * True only when the controller answers {"ok":true}.
     */
    override suspend fun pushCloudIdentity(deviceId: String, password: String): Boolean {
        val esp = espDevice ?: return false
        // For example, id "abc" and password "p1" give the UTF-8 bytes of "did=abc\ndpw=p1".
        val request = "did=$deviceId\ndpw=$password".toByteArray(Charsets.UTF_8)
        val response =
            sendToEndpoint(esp, CLOUD_ENDPOINT, request, CLOUD_WRITE_TIMEOUT_MS) ?: return false
        // A reply that is not valid JSON, or that lacks "ok", yields false.
        return runCatching {
                json.decodeFromString(OkDto.serializer(), response.toString(Charsets.UTF_8)).ok
            }
            .getOrDefault(false)
    }

    // Null on timeout, on an empty reply, or when the reply is not decodable JSON. Fields that are
    // absent stay null.
    private suspend fun readDeviceInfo(esp: ESPDevice): DeviceInfoDto? {
        val request = "info".toByteArray(Charsets.UTF_8)
        val response = sendToEndpoint(esp, INFO_ENDPOINT, request, INFO_TIMEOUT_MS) ?: return null
        return runCatching {
                json.decodeFromString(
                    DeviceInfoDto.serializer(),
                    response.toString(Charsets.UTF_8),
                )
            }
            .getOrNull()
    }

    private suspend fun sendToEndpoint(
        esp: ESPDevice,
        path: String,
        request: ByteArray,
        timeoutMillis: Long,
    ): ByteArray? =
        withTimeoutOrNull(timeoutMillis) {
            // Both a failure callback and a null payload resume with null. takeIf then also maps
            // an empty array to null, so callers see a single "no answer" value.
            suspendCancellableCoroutine<ByteArray?> { cont ->
                    esp.sendDataToCustomEndpoint(
                        path,
                        request,
                        object : ResponseListener {
                            override fun onSuccess(returnData: ByteArray?) {
                                if (cont.isActive) cont.resume(returnData)
                            }

                            override fun onFailure(e: Exception?) {
                                if (cont.isActive) cont.resume(null)
                            }
                        },
                    )
                }
                .takeIf { it?.isNotEmpty() == true }
        }

    // Ends the session and forgets its cached info. Errors from the library's disconnect are
    // ignored.
    override fun disconnect() {
        runCatching { espDevice?.disconnectDevice() }
        espDevice = null
        sessionInfo = null
    }

    /** Whether any network has a WiFi transport; assumes yes when that cannot be read. */
    private fun phoneOnWifi(): Boolean =
        runCatching {
                // A missing service gives an empty network list and so false. Only an exception
                // makes the call fall back to true.
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.allNetworks.orEmpty().any {
                    cm?.getNetworkCapabilities(it)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                }
            }
            .getOrDefault(true)

    /**
     * Waits for the LAN registry to list this controller, the one target with its hardware key
     * (the BLE shell aside), reported at or after [seenSince]. Null when no hardware key can be
     * derived or nothing shows up in time.
     */
    private suspend fun awaitOnLan(
        provisionalId: String,
        seenSince: Long,
    ): LanTarget? {
        // Without a hardware key derived from the provisional id there is nothing to match, so the
        // wait is skipped at once.
        val key = ControllerIdentity.hwKey(provisionalId) ?: return null
        // Null entries from AwaitOnLanFlow are skipped, and the first target found within 20 s is
        // returned.
        return withTimeoutOrNull(LAN_APPEAR_TIMEOUT_MS) {
            AwaitOnLanFlow(lanRegistry.targets, provisionalId, key, seenSince)
                .filterNotNull()
                .first()
        }
    }

    // Resumes only while the continuation is still active, so it cannot resume twice alongside
    // onDeviceConnectionEvent.
    internal fun fail(cont: CancellableContinuation<DataResult<Unit>>, e: Exception?) {
        if (cont.isActive) {
            cont.resume(DataResult.Failure(PergolaError.Unknown(e)))
        }
    }

    // Uses code 0 and "not_connected", returned by every call that needs espDevice before connect
    // has set it.
    private fun <T> notConnected(): DataResult<T> =
        DataResult.Failure(PergolaError.Api(0, "not_connected", "No device connected"))

    // serviceUuid may be null; connect then passes an empty string to connectBLEDevice.
    internal data class BleHandle(val device: BluetoothDevice, val serviceUuid: String?)

    // Every field has a default, so a reply lacking any of the keys still decodes.
    @Serializable
    private data class DeviceInfoDto(
        @SerialName("device_id") val deviceId: String? = null,
        val ip: String? = null,
        val token: String? = null,
        val hw: String? = null,
        val fw: String? = null,
        val cloud: Boolean? = null,
        val hold: Boolean? = null,
    )

    // Defaults to false, so a reply without "ok" counts as failure.
    @Serializable private data class OkDto(val ok: Boolean = false)

    internal companion object {
        const val SERVICE_NAME_PREFIX = "MP-Pergola-"
        const val PROOF_OF_POSSESSION = "mppergola"
        const val INFO_ENDPOINT = "pergola-info"
        const val CLOUD_ENDPOINT = "pergola-cloud"
        // CLOUD_WRITE covers one pergola-cloud exchange, and INFO covers each pergola-info read.
        const val CLOUD_WRITE_TIMEOUT_MS = 8_000L
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val INFO_TIMEOUT_MS = 4_000L
        // PROVISION bounds only the join step of provision, and LAN_APPEAR bounds the wait in
        // awaitOnLan.
        const val PROVISION_TIMEOUT_MS = 40_000L
        const val LAN_APPEAR_TIMEOUT_MS = 20_000L
        // Failure codes: wrong credentials vs. network not found.
        const val WIFI_AUTH_FAILED = "wifi_auth_failed"
        const val WIFI_NOT_FOUND = "wifi_not_found"
        const val WIFI_SCAN_TIMEOUT_MS = 15_000L
    }
}
