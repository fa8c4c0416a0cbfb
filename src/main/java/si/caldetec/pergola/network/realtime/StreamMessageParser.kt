/*
 * Turns one raw `/v1/stream` text frame into zero or more events. `parse` reads the frame's `type`
 * and hands `state` and `command` frames to the private extension helpers. A `state` frame yields
 * one event per entity, each decoded by `toEntityDelta`. The outer `runCatching` and the
 * `runCatching`-wrapped helpers turn any parse failure into an empty result, a dropped entity, or
 * a single `Unknown` event holding the original text.
 */
package si.caldetec.pergola.network.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.RgbColor
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.network.mapper.coverMovementOf
import si.caldetec.pergola.network.mapper.endpointUidFromObjectId

/**
 * Decodes `/v1/stream` messages into [StateEvent]s: `status` (availability), `state`
 * (one delta per entity) and `command` (per-command progress, [StateEvent.CommandResult]).
 * `ping`/`ready` and the `cfg_reported`/`ota`/`telemetry` messages yield nothing; anything
 * else, or a frame that fails to parse, becomes [StateEvent.Unknown].
 */
internal object StreamMessageParser {

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun parse(text: String): List<StateEvent> {
        return runCatching {
            val obj = json.parseToJsonElement(text).jsonObject
            // A missing or non-string `type` makes `str` return null, which lands in the `null`
            // branch.
            when (obj.str("type")) {
                "status" -> listOf(
                    StateEvent.Availability(
                        deviceId = obj.str("device_id").orEmpty(),
                        online = obj["online"]?.jsonPrimitive?.booleanOrNull ?: false,
                    ),
                )
                "state" -> obj.toStateEvents()
                "command" -> obj.toCommandResult()
                "ping", "ready", "cfg_reported", "ota", "telemetry" -> emptyList()
                // A frame without a readable `type` is kept as `Unknown` with its full text, the
                // same as an unrecognised type.
                null -> listOf(StateEvent.Unknown(text))
                else -> listOf(StateEvent.Unknown(text))
            }
        }.getOrElse { listOf(StateEvent.Unknown(text)) }
    }

    private fun JsonObject.toStateEvents(): List<StateEvent> {
        val deviceId = str("device_id").orEmpty()
        // If `state` or `entities` is absent or not an object, the frame yields no events rather
        // than `Unknown`.
        val state = this["state"]?.runCatching { jsonObject }?.getOrNull() ?: return emptyList()
        val entities = state["entities"]?.runCatching { jsonObject }?.getOrNull() ?: return emptyList()
        // The entity id is "<device_id>:<mapped objectId>". A missing `device_id` leaves it
        // starting with ":". `mapNotNull` drops entities whose value cannot be decoded.
        return entities.mapNotNull { (objectId, value) ->
            val eid = "$deviceId:${objectId.endpointUidFromObjectId()}"
            value.toEntityDelta(eid)
        }
    }

    private fun JsonObject.toCommandResult(): List<StateEvent> {
        val cmdId = str("cmd_id").orEmpty()
        // A command frame without a usable `cmd_id` is dropped entirely, since results are keyed
        // by it.
        if (cmdId.isBlank()) return emptyList()
        // `detail`, when present, is kept as the raw JSON text of that element.
        return listOf(
            StateEvent.CommandResult(
                cmdId = cmdId,
                deviceId = str("device_id").orEmpty(),
                progress = CommandProgress.fromWireState(str("state")),
                detail = this["detail"]?.runCatching { toString() }?.getOrNull(),
            ),
        )
    }

    /** A stream value is either an object (`{type,on,color,...}`) or a plain string ("on"/"off" or a cover state). */
    private fun JsonElement.toEntityDelta(eid: String): StateEvent? {
        val obj = runCatching { jsonObject }.getOrNull()
        if (obj == null) {
            // Arrays and JSON null are neither objects nor string content, so such an entity is
            // skipped.
            val s = (this as? JsonPrimitive)?.contentOrNull?.lowercase() ?: return null
            // Only "on" or "off" (any case) means a light. Any other string, such as "opening", is
            // read as a cover movement with no direction or position.
            return if (s == "on" || s == "off") StateEvent.LightStateChanged(eid, s == "on", null, null) // plain on/off string is a light
            else StateEvent.CoverStateChanged(eid, coverMovementOf(s, null, null), null)
        }
        val rawState = obj.str("state")
        val s = rawState?.lowercase()
        val type = obj.str("type")?.lowercase()
        // Any light marker is enough. For example, {"state":"open","position":40} has none, so it
        // becomes a cover.
        val isLed = type == "led" || obj["brightness"] != null || obj["on"] != null || s == "on" || s == "off"
        return if (isLed) {
            // `on` prefers a boolean `on` field and falls back to `state` equal to "on". Missing
            // colour channels become 0.
            StateEvent.LightStateChanged(
                eid = eid,
                on = obj["on"]?.jsonPrimitive?.booleanOrNull ?: (rawState.equals("on", ignoreCase = true)),
                brightness = obj["brightness"]?.jsonPrimitive?.intOrNull,
                color = obj["color"]?.runCatching { jsonObject }?.getOrNull()?.let { c ->
                    RgbColor(r = c.int("r"), g = c.int("g"), b = c.int("b"))
                },
            )
        } else {
            // `position` wins over `pos` when both are present.
            val pos = obj.intOrNull("position") ?: obj.intOrNull("pos")
            StateEvent.CoverStateChanged(eid, coverMovementOf(rawState, obj.intOrNull("dir"), pos), pos)
        }
    }

    // Null-safe JSON helpers (the parser must never throw on a malformed entity/frame).
    private fun JsonObject.str(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

    /**
     * A missing or non-integer channel reads as 0, so `RgbColor` is always built.
     */
    private fun JsonObject.int(key: String): Int = intOrNull(key) ?: 0

    private fun JsonObject.intOrNull(key: String): Int? =
        runCatching { this[key]?.jsonPrimitive?.intOrNull }.getOrNull()
}
