/*
 * Implements the entity transport against the cloud REST API and its push stream. Entity lists
 * come from a site-wide endpoint, falling back to per-device queries. Commands go straight to the
 * command endpoint, except pairing. Pairing and all device management go through the private
 * manage helper. That helper posts one envelope, then polls the command status every 350 ms for up
 * to 15 s and turns the settled state into a result. The public edit, delete, add, pair and status
 * operations build argument maps for it and map its reply; the class holds no mutable state of its
 * own.
 */
package si.caldetec.pergola.transport

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.TransportMode
import si.caldetec.pergola.domain.transport.EntityTransport
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.dto.ManageRequestDto
import si.caldetec.pergola.network.realtime.CloudStreamClient
import si.caldetec.pergola.network.safeApiCall
import si.caldetec.pergola.network.mapper.toDomain
import si.caldetec.pergola.network.mapper.toRequestDto

/**
 * `EntityTransport` over the cloud API. Command progress is read back via [commandStatus];
 * [observeState] consumes the stream client's push events.
 */
@Singleton
class CloudEntityTransport @Inject constructor(
    private val cloudApi: CloudApi,
    private val streamClient: CloudStreamClient,
) : EntityTransport {

    override val mode = TransportMode.CLOUD

    /**
     * Tries the site-wide entity endpoint first. Any failure there, whatever its cause, falls back
     * to enumerating the site's devices, so the caller sees the fallback's result and not the
     * first error.
     */
    override suspend fun listEntities(scopeId: String): DataResult<List<Entity>> {
        val direct = safeApiCall(defaultJson) { cloudApi.siteEntities(scopeId) }
        if (direct is DataResult.Success) return DataResult.Success(direct.data.map { it.toDomain() })
        return listEntitiesBySiteDevices(scopeId)
    }

    /**
     * Sends one request per device, in sequence. A failed device list aborts with that failure,
     * but a failed entity request for one device is skipped. The result can therefore be partial,
     * and it is an empty success when the site has no devices.
     */
    private suspend fun listEntitiesBySiteDevices(siteId: String): DataResult<List<Entity>> {
        val devices = when (val devices = safeApiCall(defaultJson) { cloudApi.devicesBySite(siteId) }) {
            is DataResult.Failure -> return devices
            is DataResult.Success -> devices.data
        }
        val out = mutableListOf<Entity>()
        for (device in devices) {
            // Entities are mapped with the owning device id here, unlike the site-wide path, which
            // maps them without one.
            when (val entities = safeApiCall(defaultJson) { cloudApi.deviceEntities(device.id) }) {
                is DataResult.Success -> out += entities.data.map { dto -> dto.toDomain(device.id) }
                is DataResult.Failure -> Unit
            }
        }
        return DataResult.Success(out)
    }

    /**
     * Makes the same per-device request as the fallback, but here a failure is passed on to the
     * caller.
     */
    override suspend fun listDeviceEntities(deviceId: String): DataResult<List<Entity>> =
        when (val result = safeApiCall(defaultJson) { cloudApi.deviceEntities(deviceId) }) {
            is DataResult.Success -> DataResult.Success(result.data.map { it.toDomain(deviceId) })
            is DataResult.Failure -> result
        }

    override suspend fun sendCommand(entity: Entity, command: Command): DataResult<CommandAck> {
        // `Pair` goes through the manage envelope instead of a command. `uid` wins; otherwise the part of
        // `eid` after `:` is used.
        if (command is Command.Pair) {
            // For eid "x:42" with no uid this gives "42"; an eid without ':' is used whole, since
            // substringAfter returns the original string when the delimiter is missing.
            val uid = entity.uid ?: entity.eid.substringAfter(':')
            // The entity's device id serves as the manage scope, so it must be a UUID. No cmdId is
            // returned because manage has already polled to completion.
            return when (val result = pairEndpoint(entity.deviceId, uid)) {
                is DataResult.Success -> DataResult.Success(CommandAck(accepted = true, via = TransportMode.CLOUD))
                is DataResult.Failure -> result
            }
        }
        // Entities without a cloud id cannot be addressed remotely and are reported as unreachable
        // before any request.
        val cloudId = entity.cloudId
            ?: return DataResult.Failure(PergolaError.Unreachable())
        return when (val result = safeApiCall(defaultJson) { cloudApi.command(cloudId, command.toRequestDto()) }) {
            is DataResult.Success -> {
                val progress = CommandProgress.fromWireState(result.data.state)
                // Only ACCEPTED and APPLIED count as accepted. A FAILED or UNCERTAIN first reply
                // still yields a success ack, with accepted false and the cmdId kept for later
                // status reads.
                val accepted = progress == CommandProgress.ACCEPTED || progress == CommandProgress.APPLIED
                DataResult.Success(
                    CommandAck(accepted = accepted, cmdId = result.data.cmdId, via = TransportMode.CLOUD),
                )
            }
            is DataResult.Failure -> result
        }
    }

    /**
     * Does a single status read with no polling; callers repeat it to follow a command sent by
     * sendCommand.
     */
    override suspend fun commandStatus(cmdId: String): DataResult<CommandProgress> =
        when (val result = safeApiCall(defaultJson) { cloudApi.commandStatus(cmdId) }) {
            is DataResult.Success -> DataResult.Success(CommandProgress.fromWireState(result.data.state))
            is DataResult.Failure -> result
        }

    /**
     * The stream is opened lazily, only when the flow is collected, and each collector triggers
     * its own call to connect.
     */
    override fun observeState(scopeId: String): Flow<StateEvent> = flow {
        emitAll(streamClient.connect(scopeId))
    }

    // Device management: POST one `manage` envelope, then poll the command's status until it settles or
    // the time budget runs out. `result.detail` carries the answer, `detail.reason` the failure reason.
    private suspend fun manage(
        deviceId: String,
        op: String,
        args: Map<String, JsonElement> = emptyMap(),
    ): DataResult<JsonObject> {
        // Only UUID device ids are sent to the cloud.
        if (!deviceId.matches(UUID_PATTERN)) return DataResult.Failure(PergolaError.Unreachable())
        // An error from the POST itself ends the call at once; only the returned cmdId is used
        // afterwards.
        val ack = when (val r = safeApiCall(defaultJson) { cloudApi.manage(deviceId, ManageRequestDto(op = op, args = args)) }) {
            is DataResult.Failure -> return r
            is DataResult.Success -> r.data
        }
        // A 15000 ms budget with 350 ms waits allows at most about 43 status reads, fewer because
        // each request also takes time. The delay comes before each read, so the first check
        // happens 350 ms after the POST.
        val deadline = System.currentTimeMillis() + MANAGE_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            delay(MANAGE_POLL_MS)
            when (val r = safeApiCall(defaultJson) { cloudApi.commandStatus(ack.cmdId) }) {
                // Transient GET failures are not terminal — keep polling until the deadline.
                is DataResult.Failure -> Unit
                is DataResult.Success -> {
                    // A missing result, a non-object result or a non-object detail gives null
                    // rather than an exception, because runCatching absorbs the failing jsonObject
                    // casts.
                    val detail = runCatching {
                        r.data.result?.jsonObject?.get("detail")?.jsonObject
                    }.getOrNull()
                    when (CommandProgress.fromWireState(r.data.state)) {
                        // An applied command without detail still succeeds with an empty object,
                        // so callers must handle absent keys.
                        CommandProgress.APPLIED -> return DataResult.Success(detail ?: JsonObject(emptyMap()))
                        CommandProgress.FAILED -> {
                            val reason = runCatching { detail?.get("reason")?.jsonPrimitive?.contentOrNull }.getOrNull()
                            // A failure is reported as a 409 API error carrying the wire reason,
                            // which may be null.
                            return DataResult.Failure(PergolaError.Api(409, reason, null))
                        }
                        CommandProgress.UNCERTAIN -> return DataResult.Failure(PergolaError.Unknown())
                        CommandProgress.ACCEPTED -> Unit // keep waiting
                    }
                }
            }
        }
        // Running out of time while the command is still ACCEPTED, or while every poll failed, is
        // reported as unreachable rather than as a distinct timeout.
        return DataResult.Failure(PergolaError.Unreachable())
    }

    override suspend fun editDevice(scopeId: String, uid: String, edit: DeviceEdit): DataResult<Unit> {
        // Only name and timing edits are sent here; `rf_id`/group edits are rejected.
        if (edit.rfId != null || edit.group != null) return DataResult.Failure(PergolaError.Unreachable())
        // The uid must parse as a Long, so "17" is sent as the number 17; a non-numeric uid fails
        // before any request.
        val uidNum = uid.toLongOrNull() ?: return DataResult.Failure(PergolaError.Unreachable())
        val args = buildMap<String, JsonElement> {
            put("uid", JsonPrimitive(uidNum))
            // A name that is blank after trimming is dropped rather than sent as empty.
            edit.name?.trim()?.takeIf { it.isNotEmpty() }?.let { put("name", JsonPrimitive(it)) }
            edit.upS?.let { put("up_s", JsonPrimitive(it)) }
            edit.dnS?.let { put("dn_s", JsonPrimitive(it)) }
        }
        if (args.size == 1) return DataResult.Success(Unit) // uid only — nothing to do
        // scopeId is passed to manage as the target device id, so it must be a UUID.
        return when (val r = manage(scopeId, "device_edit", args)) {
            is DataResult.Success -> DataResult.Success(Unit)
            is DataResult.Failure -> r
        }
    }

    override suspend fun deleteDevice(scopeId: String, uid: String): DataResult<Unit> {
        // As with edits, the uid is sent as a number, and a non-numeric one fails locally.
        val uidNum = uid.toLongOrNull() ?: return DataResult.Failure(PergolaError.Unreachable())
        val args = mapOf("uid" to JsonPrimitive(uidNum))
        return when (val r = manage(scopeId, "device_del", args)) {
            is DataResult.Success -> DataResult.Success(Unit)
            // unknown_entity = already gone: the removal's goal is reached.
            is DataResult.Failure ->
                if ((r.error as? PergolaError.Api)?.code == "unknown_entity") DataResult.Success(Unit) else r
        }
    }

    override suspend fun addEndpoint(
        scopeId: String,
        type: String,
        name: String,
        rfId: String?,
        group: String?,
        withLed: Boolean,
        ofUid: String?,
    ): DataResult<AddedEndpoint> {
        // The parent uid is only sent for `led` endpoints; an rf_id without one is rejected.
        val of = ofUid?.takeIf { type == "led" }?.toLongOrNull()
        // With type "led" and ofUid "5", of is 5. With any other type of is null, so a non-blank
        // rfId is refused for every non-led endpoint.
        if (!rfId.isNullOrBlank() && of == null) return DataResult.Failure(PergolaError.Unreachable())
        val args = buildMap<String, JsonElement> {
            put("type", JsonPrimitive(type))
            // A blank name falls back to the type, so name " " with type "roof" sends "roof".
            put("name", JsonPrimitive(name.trim().ifEmpty { type }))
            // The led flag is only sent to switch LEDs off on roofs; otherwise the field is
            // omitted.
            if (type == "roof" && !withLed) put("led", JsonPrimitive(false))
            if (of != null) put("of", JsonPrimitive(of))
            // A blank rf_id or group is left out, as on the LAN.
            rfId?.takeUnless { it.isBlank() }?.let { put("rf_id", JsonPrimitive(it)) }
            group?.takeUnless { it.isBlank() }?.let { put("group", JsonPrimitive(it)) }
        }
        val detail = when (val r = manage(scopeId, "device_add", args)) {
            is DataResult.Failure -> return r
            is DataResult.Success -> r.data
        }
        // A missing or non-numeric uid in the reply counts as a server error, even though the
        // device_add command itself applied.
        val uid = runCatching { detail["uid"]?.jsonPrimitive?.longOrNull }.getOrNull()
            ?: return DataResult.Failure(PergolaError.Server("device_add answered without a uid"))
        // A led_uid of zero or below is treated as absent, so ledUid stays null.
        val ledUid = runCatching { detail["led_uid"]?.jsonPrimitive?.longOrNull }.getOrNull()
            ?.takeIf { it > 0 }?.toString()
        // No endpoint id is known remotely, so -1 is reported.
        return DataResult.Success(AddedEndpoint(index = -1, uid = uid.toString(), rfId = "", ledUid = ledUid))
    }

    override suspend fun pairEndpoint(scopeId: String, uid: String): DataResult<Unit> {
        // Follows the same numeric uid rule as editing and deletion.
        val uidNum = uid.toLongOrNull() ?: return DataResult.Failure(PergolaError.Unreachable())
        val args = mapOf("uid" to JsonPrimitive(uidNum))
        // The manage reply is the whole answer here.
        return when (val r = manage(scopeId, "pair", args)) {
            is DataResult.Success -> DataResult.Success(Unit)
            is DataResult.Failure -> r
        }
    }

    override suspend fun pairStatus(scopeId: String): DataResult<PairStatus> =
        // The reply's content is not read; a fixed status is reported on success.
        when (val r = manage(scopeId, "status")) {
            is DataResult.Success -> DataResult.Success(PairStatus(false))
            is DataResult.Failure -> r
        }

    /**
     * The poll interval and total budget bound the loop in manage. The pattern accepts only the
     * 8-4-4-4-12 hex form, in either letter case, with nothing before or after it.
     */
    private companion object {
        const val MANAGE_POLL_MS = 350L
        const val MANAGE_TIMEOUT_MS = 15_000L
        val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
