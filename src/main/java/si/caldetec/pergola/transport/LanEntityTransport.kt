/*
 * Implements the local-network transport by talking straight to a controller's HTTP API. Each
 * operation first looks up a LanTarget in the LanRegistry: candidate for state reads, pair status
 * and cloud identity, and target for the other writes. If no target is found, it fails with
 * Unreachable without touching the network. Requests run inside withSession, which logs in when
 * the cookie jar has no session for the host, retries once after a fresh login on Unauthorized,
 * and marks the device reachable on success. State reads go through fetchState, so listing,
 * signal, info, cloud info and polling all refresh the registry's hardware key and cloud id as a
 * side effect.
 */
package si.caldetec.pergola.transport

import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import retrofit2.Response
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.ControllerInfo
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.MqttConfig
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.TransportMode
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.transport.EntityTransport
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.safeApiCall
import si.caldetec.pergola.network.safeApiCallUnit
import si.caldetec.pergola.network.dto.LanStateDto
import si.caldetec.pergola.network.mapper.toEntity
import si.caldetec.pergola.network.mapper.toLanAction
import si.caldetec.pergola.network.mapper.toStateEvent
import si.caldetec.pergola.transport.lan.LanApi
import si.caldetec.pergola.transport.lan.LanConfigApi
import si.caldetec.pergola.transport.lan.LanCookieJar
import si.caldetec.pergola.transport.lan.LanRegistry
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * LAN [EntityTransport]: talks directly to a controller on the local network. Each call resolves
 * the [LanTarget] for the device from the [LanRegistry], logs in when the [LanCookieJar] holds no
 * session for the host, and retries once after a fresh login on an unauthorized failure.
 */
@Singleton
class LanEntityTransport @Inject constructor(
    internal val lanApi: LanApi,
    internal val lanConfigApi: LanConfigApi,
    private val registry: LanRegistry,
    private val cookieJar: LanCookieJar,
) : EntityTransport {

    /**
     * The same mode is stamped on every CommandAck this class returns.
     */
    override val mode: TransportMode = TransportMode.LOCAL

    /**
     * Each endpoint in the polled state becomes an Entity tagged with scopeId. An empty endpoint
     * list gives an empty Success, and a failed poll is passed through unchanged.
     */
    override suspend fun listEntities(scopeId: String): DataResult<List<Entity>> {
        val target = registry.candidate(scopeId) ?: return unreachable()
        return when (val state = fetchState(target)) {
            is DataResult.Success -> DataResult.Success(state.data.endpoints.map { it.toEntity(scopeId) })
            is DataResult.Failure -> state
        }
    }

    override suspend fun sendCommand(entity: Entity, command: Command): DataResult<CommandAck> {
        // The lookup is keyed by the entity's deviceId, not by a scope id.
        val target = registry.target(entity.deviceId) ?: return unreachable()
        // A command with no LAN action is acknowledged as accepted without contacting the
        // controller.
        val action = command.toLanAction()
            ?: return DataResult.Success(CommandAck(accepted = true, via = TransportMode.LOCAL))
        // The controller addresses endpoints by the part of eid after the first colon, so "abc:42"
        // gives "42". An eid with no colon is sent whole.
        val uid = entity.eid.substringAfter(':')
        // Any transport success becomes an accepted ack; the reply body is not inspected.
        return when (val result = withSession(target) {
            safeApiCallUnit(defaultJson) { sendCommandRequest(target, uid, action) }
        }) {
            is DataResult.Success -> DataResult.Success(CommandAck(accepted = true, via = TransportMode.LOCAL))
            is DataResult.Failure -> result
        }
    }

    /**
     * The early return inside the when subject leaves the whole function. A state without a wifi
     * block gives a down signal with rssi 0 and an empty ssid rather than a failure.
     */
    override suspend fun deviceSignal(scopeId: String): DataResult<WifiSignal> =
        when (val state = fetchState(registry.candidate(scopeId) ?: return unreachable())) {
            is DataResult.Success -> DataResult.Success(
                WifiSignal(up = state.data.wifi?.up ?: false, rssi = state.data.wifi?.rssi ?: 0, ssid = state.data.wifi?.ssid ?: ""),
            )
            is DataResult.Failure -> state
        }

    override suspend fun editDevice(scopeId: String, uid: String, edit: DeviceEdit): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        return withSession(target) {
            safeApiCallUnit(defaultJson) { editDeviceRequest(target, uid, edit) }
        }
    }

    override suspend fun deleteDevice(scopeId: String, uid: String): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        return withSession(target) {
            safeApiCallUnit(defaultJson) { deleteDeviceRequest(target, uid) }
        }
    }

    override suspend fun addEndpoint(
        scopeId: String, type: String, name: String, rfId: String?, group: String?, withLed: Boolean, ofUid: String?,
    ): DataResult<AddedEndpoint> {
        val target = registry.target(scopeId) ?: return unreachable()
        // The ofUid argument is not passed on to the request.
        val added = withSession(target) {
            safeApiCall(defaultJson) { addEndpointRequest(target, type, name, rfId, group, withLed) }
        }
        return when (added) {
            is DataResult.Success -> added.data.let {
                // A negative ledUid means no LED endpoint and maps to null, so -1 gives null and 7
                // gives "7".
                if (it.ok) DataResult.Success(AddedEndpoint(it.i, it.uid.toString(), it.id, if (it.ledUid < 0) null else it.ledUid.toString()))
                else DataResult.Failure(PergolaError.Server(it.err ?: "add rejected"))
            }
            is DataResult.Failure -> added
        }
    }

    override suspend fun pairEndpoint(scopeId: String, uid: String): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        return withSession(target) {
            safeApiCallUnit(defaultJson) { pairEndpointRequest(target, uid) }
        }
    }

    override suspend fun pairStatus(scopeId: String): DataResult<PairStatus> {
        // Pair status is read through withSession directly rather than fetchState, so this path
        // records no hardware key or cloud id.
        val target = registry.candidate(scopeId) ?: return unreachable()
        return when (val state = withSession(target) {
            safeApiCall(defaultJson) { pairStatusRequest(target) }
        }) {
            is DataResult.Success -> {
                val pair = state.data.pair
                // A missing pair block reports unsupported, inactive and phase 0. Active is true
                // only when the controller sends true.
                DataResult.Success(PairStatus(pair != null, pair?.active == true, pair?.phase ?: 0))
            }
            is DataResult.Failure -> state
        }
    }

    override suspend fun changeWifi(scopeId: String, ssid: String, password: String): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        // configCall maps 401 and 403 to Unauthorized, so these form calls also get withSession's
        // single re-login retry.
        return withSession(target) { configCall { changeWifiRequest(target, ssid, password) } }
    }

    override suspend fun reprovision(scopeId: String): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        return withSession(target) { configCall { reprovisionRequest(target) } }
    }

    override suspend fun saveMqtt(scopeId: String, host: String, port: Int, user: String, password: String?): DataResult<Unit> {
        val target = registry.target(scopeId) ?: return unreachable()
        return withSession(target) { configCall { saveMqttRequest(target, host, port, user, password) } }
    }

    /**
     * Missing dev or wifi fields fall back to empty strings, false and 0. An absent mqtt block
     * gives a null MqttConfig.
     */
    override suspend fun controllerInfo(scopeId: String): DataResult<ControllerInfo> =
        when (val state = fetchState(registry.candidate(scopeId) ?: return unreachable())) {
            is DataResult.Success -> {
                val dev = state.data.dev
                val wifi = state.data.wifi
                DataResult.Success(
                    ControllerInfo(
                        dev?.name ?: "",
                        dev?.ip ?: "",
                        dev?.fw ?: "",
                        wifi?.up ?: false,
                        wifi?.ssid ?: "",
                        wifi?.rssi ?: 0,
                        dev?.build ?: "",
                        state.data.mqtt?.let { MqttConfig(it.host, it.port, it.user, it.on) },
                    ),
                )
            }
            is DataResult.Failure -> state
        }

    /** Runs a form-config call; any 2xx or 3xx response counts as saved. */
    private suspend fun configCall(block: suspend () -> Response<Unit>): DataResult<Unit> =
        try {
            val r = block()
            // Redirects count as saved, so 302 gives Success while 404 gives Server("config failed
            // (404)").
            if (r.isSuccessful || r.code() in 300..399) DataResult.Success(Unit)
            else if (r.code() == 401 || r.code() == 403) DataResult.Failure(PergolaError.Unauthorized)
            else DataResult.Failure(PergolaError.Server("config failed (${r.code()})"))
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the caller instead of being reported
            // as an Unknown failure.
            throw e
        } catch (e: IOException) {
            // I/O errors are reported as the controller being unreachable. Any other exception
            // falls through to Unknown.
            DataResult.Failure(PergolaError.Unreachable(e))
        } catch (e: Exception) {
            DataResult.Failure(PergolaError.Unknown(e))
        }

    override fun observeState(scopeId: String): Flow<StateEvent> = flow {
        // With no candidate, the flow completes at once without emitting anything.
        val target = registry.candidate(scopeId) ?: return@flow
        // The loop ends when the collecting coroutine is cancelled. delay is also cancellable, so
        // cancellation during the wait stops it too.
        while (coroutineContext.isActive) {
            // Each successful poll emits one event per endpoint, so collectors see every
            // endpoint's state every cycle, changed or not.
            when (val state = fetchState(target)) {
                is DataResult.Success -> state.data.endpoints.forEach { emit(it.toStateEvent(scopeId)) }
                is DataResult.Failure -> Unit // keep polling quietly
            }
            // The wait comes after the fetch, so the first poll happens immediately on collection.
            delay(POLL_INTERVAL_MS)
        }
    }

    /**
     * One state poll through the session wrapper. On success, records the hardware key derived
     * from the controller's AP SSID and the cloud device id it reports (cleared when the
     * controller is not provisioned).
     */
    private suspend fun fetchState(target: LanTarget): DataResult<LanStateDto> {
        val result = withSession(target) { safeApiCall(defaultJson) { fetchStateRequest(target) } }
        if (result is DataResult.Success) {
            // When no key can be derived from the AP SSID (null result), nothing is recorded.
            val hwKey = ControllerIdentity.hwKey(result.data.wifi?.apSsid)
            if (hwKey != null) registry.noteHwKey(target.deviceId, hwKey)
            val cloud = result.data.cloud
            if (cloud != null) {
                // A non-blank did is always recorded. A blank did clears the stored id only when
                // the controller reports it is not provisioned; a blank did while provisioned
                // leaves the previous value in place.
                if (cloud.did.isNotBlank()) registry.noteCloudId(target.deviceId, cloud.did)
                else if (!cloud.provisioned) registry.noteCloudId(target.deviceId, null)
            }
        }
        return result
    }

    /** The controller's self-reported WiFi-AP and cloud status. */
    suspend fun cloudLinkInfo(deviceId: String): DataResult<LanCloudLinkInfo> =
        when (val state = fetchState(registry.candidate(deviceId) ?: return unreachable())) {
            is DataResult.Success -> DataResult.Success(
                LanCloudLinkInfo(
                    hardwareId = state.data.wifi?.apSsid.orEmpty(),
                    firmware = state.data.dev?.fw.orEmpty(),
                    supported = state.data.cloud?.enabled == true,
                    provisioned = state.data.cloud?.provisioned == true,
                    connected = state.data.cloud?.connected == true,
                ),
            )
            is DataResult.Failure -> state
        }

    /** Pushes the cloud identity to the controller. */
    suspend fun pushCloudIdentity(deviceId: String, cloudDeviceId: String, password: String): DataResult<Unit> {
        // Unlike the other writes, this uses the candidate lookup.
        val target = registry.candidate(deviceId) ?: return unreachable()
        return when (val r = withSession(target) {
            safeApiCall(defaultJson) { pushCloudIdentityRequest(target, cloudDeviceId, password) }
        }) {
            is DataResult.Success -> if (r.data.ok) DataResult.Success(Unit) else DataResult.Failure(PergolaError.Server("cloud enrol rejected"))
            is DataResult.Failure -> r
        }
    }

    private suspend fun <T> withSession(
        target: LanTarget,
        call: suspend () -> DataResult<T>,
    ): DataResult<T> {
        // The login result is not checked. If login fails, the outcome shows up in the call that
        // follows, typically as Unauthorized, which triggers one more login and retry.
        if (!cookieJar.hasSession(hostOf(target))) login(target)
        val first = call()
        // Only an Unauthorized failure causes a retry, and only once. The second result is
        // returned whatever it is, so a persistent 401 costs two logins and two calls.
        val result = if (first is DataResult.Failure && first.error is PergolaError.Unauthorized) {
            login(target)
            call()
        } else first
        // Success marks the device reachable. Failures leave the registry's reachability untouched
        // here.
        if (result is DataResult.Success) registry.markReachable(target.deviceId)
        return result
    }

    /**
     * The password is posted to the target's /api/login. A null password is sent as an empty
     * string.
     */
    private suspend fun login(target: LanTarget): DataResult<Unit> =
        safeApiCallUnit(defaultJson) { lanApi.login(base(target) + "/api/login", target.password.orEmpty()) }

    internal fun base(target: LanTarget): String = target.endpoint.baseUrl

    private fun hostOf(target: LanTarget): String =
        base(target).substringAfter("://").substringBefore(":").substringBefore("/")

    /**
     * The failure carries no cause, which tells a missing registry entry apart from an I/O error
     * wrapped by configCall.
     */
    private fun <T> unreachable(): DataResult<T> = DataResult.Failure(PergolaError.Unreachable())

    private companion object {
        const val POLL_INTERVAL_MS = 2500L
    }

}
