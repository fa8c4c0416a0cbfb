package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandOutcome
import si.caldetec.pergola.domain.model.ControllerInfo
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.PairTestResult
import si.caldetec.pergola.domain.model.StreamStatus
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.util.DataResult

/**
 * Entities (endpoints) that serve a site: listing
 * ([refreshEntities] → [observeSiteEntities], [listDeviceEntities]),
 * commands ([sendCommand]), pairing ([pair]), and the live-state
 * stream ([streamStatus]).
 */
interface EntityRepository {
    /** Fetch entities and replace the cached list. */
    suspend fun refreshEntities(siteId: String): DataResult<List<Entity>>

    /** Locally-cached entities for a site; emits updates as they change. */
    fun observeSiteEntities(siteId: String): Flow<List<Entity>>

    /** Send [command] to [entity]. */
    suspend fun sendCommand(entity: Entity, command: Command): DataResult<CommandAck>

    /** Queue reprovisioning on a controller. */
    suspend fun reprovision(deviceId: String): DataResult<Unit>

    /** Move a controller to another Wi-Fi network. */
    suspend fun changeWifi(deviceId: String, ssid: String, password: String): DataResult<Unit>

    /** Persist MQTT broker settings on a controller. */
    suspend fun saveMqtt(
        deviceId: String,
        host: String,
        port: Int,
        user: String,
        password: String?,
    ): DataResult<Unit>

    /** Ask a controller for its current pairing state. */
    suspend fun pairStatus(deviceId: String): DataResult<PairStatus>

    /** Start pairing on [entity] with the given [strategy]. */
    suspend fun pair(entity: Entity, strategy: String = "B"): DataResult<Unit>

    /** Put the endpoint [uid] on a controller into pairing mode. */
    suspend fun pairEndpoint(deviceId: String, uid: String): DataResult<Unit>

    /** Edit a device's name / group / note. */
    suspend fun editDevice(
        deviceId: String,
        uid: String,
        edit: DeviceEdit,
    ): DataResult<Unit>

    /** Delete a device on its controller. */
    suspend fun deleteDevice(deviceId: String, uid: String): DataResult<Unit>

    /** On-demand refresh of one device's entity list. */
    suspend fun listDeviceEntities(deviceId: String): DataResult<List<Entity>>

    /** One-shot Wi-Fi signal sample for one device. */
    suspend fun deviceSignal(deviceId: String): DataResult<WifiSignal>

    /** Live state stream for a site. */
    fun streamStatus(siteId: String): Flow<StreamStatus>

    /** Add an endpoint of [type] named [name] to a controller. */
    suspend fun addEndpoint(
        deviceId: String,
        type: String,
        name: String,
        rfId: String? = null,
        group: String? = null,
        withLed: Boolean = true,
        ofUid: String? = null,
    ): DataResult<AddedEndpoint>

    /** Runs a pairing test against [uid] and classifies the outcome. */
    suspend fun pairingTest(deviceId: String, uid: String, light: Boolean): PairTestResult

    /** Global command-outcome stream. */
    fun commandOutcomes(): Flow<CommandOutcome>

    /** One-shot read of a controller's info. */
    suspend fun controllerInfo(deviceId: String): DataResult<ControllerInfo>
}
