/*
 * Defines the contract for a single transport to a single controller, which callers use without
 * knowing how it connects. Only four members are abstract: mode, listEntities, observeState and
 * sendCommand. Every other operation has a default body, so an implementation overrides just what
 * it can do. Most calls name the controller by scopeId; commandStatus instead looks up a command
 * by the id it was given.
 */
package si.caldetec.pergola.domain.transport

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.ControllerInfo
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.TransportMode
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

/**
 * One transport to one controller. Operations a transport doesn't support fail with
 * [PergolaError.Unreachable].
 */
interface EntityTransport {
    /**
     * Like listEntities, observeState and sendCommand, this has no default and must be supplied by
     * every implementation.
     */
    val mode: TransportMode
    /** List the controller's entities (snapshot). */
    suspend fun listEntities(scopeId: String): DataResult<List<Entity>>
    /**
     * By default this lists the whole scope, using the device id as the scope id. A transport that
     * cannot list a single device's entities therefore returns the controller's full list.
     */
    suspend fun listDeviceEntities(deviceId: String): DataResult<List<Entity>> = listEntities(deviceId)
    /** Stream of live state/availability events for a controller. */
    fun observeState(scopeId: String): Flow<StateEvent>
    /** Deliver a command to an endpoint, returning the device's ACK. */
    suspend fun sendCommand(entity: Entity, command: Command): DataResult<CommandAck>
    /**
     * Each default builds a new Unreachable failure on every call and does no I/O.
     */
    suspend fun pairStatus(scopeId: String): DataResult<PairStatus> = DataResult.Failure(PergolaError.Unreachable())
    suspend fun deviceSignal(scopeId: String): DataResult<WifiSignal> = DataResult.Failure(PergolaError.Unreachable())
    suspend fun controllerInfo(scopeId: String): DataResult<ControllerInfo> = DataResult.Failure(PergolaError.Unreachable())
    suspend fun pairEndpoint(scopeId: String, uid: String): DataResult<Unit> = DataResult.Failure(PergolaError.Unreachable())
    suspend fun editDevice(scopeId: String, uid: String, edit: DeviceEdit): DataResult<Unit> = DataResult.Failure(PergolaError.Unreachable())
    /** Remove the endpoint [uid]. */
    suspend fun deleteDevice(scopeId: String, uid: String): DataResult<Unit> =
        DataResult.Failure(PergolaError.Unreachable())
    /**
     * Only scopeId, type and name are required. Kotlin overrides inherit these defaults and cannot
     * redeclare them, so withLed stays true unless a caller passes false.
     */
    suspend fun addEndpoint(
        scopeId: String,
        type: String,
        name: String,
        rfId: String? = null,
        group: String? = null,
        withLed: Boolean = true,
        ofUid: String? = null,
    ): DataResult<AddedEndpoint> = DataResult.Failure(PergolaError.Unreachable())
    /**
     * Takes nothing but the scope and fails with the default error until a transport overrides it.
     */
    suspend fun reprovision(scopeId: String): DataResult<Unit> =
        DataResult.Failure(PergolaError.Unreachable())
    /** Point the controller at an MQTT broker (host/port/user/password). */
    suspend fun saveMqtt(scopeId: String, host: String, port: Int, user: String, password: String?): DataResult<Unit> =
        DataResult.Failure(PergolaError.Unreachable())
    /** Change the controller's WiFi (SSID/password). */
    suspend fun changeWifi(scopeId: String, ssid: String, password: String): DataResult<Unit> =
        DataResult.Failure(PergolaError.Unreachable())
    /** Progress of the command [cmdId]. */
    suspend fun commandStatus(cmdId: String): DataResult<CommandProgress> =
        DataResult.Failure(PergolaError.Unreachable())
}
