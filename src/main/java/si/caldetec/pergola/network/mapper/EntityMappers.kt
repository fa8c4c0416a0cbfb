/*
 * Turns network DTOs for sites, devices, firmware checks, cloud entities and LAN endpoints into
 * domain models. Cloud entity state, RF parameters and capabilities arrive as loose JSON and are
 * read through small field helpers that yield null instead of throwing. Cloud and LAN covers both
 * get their movement from coverMovementOf, so the same direction and position give the same
 * movement on either transport. Entity ids are built as deviceId:uid, and a cloud objectId like
 * "ep24" is reduced to "24", so a cloud entity and a LAN entity for one endpoint carry the same
 * id.
 */
package si.caldetec.pergola.network.mapper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import si.caldetec.pergola.domain.model.ColorMode
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.EntityType
import si.caldetec.pergola.domain.model.FirmwareRelease
import si.caldetec.pergola.domain.model.FirmwareState
import si.caldetec.pergola.domain.model.FirmwareStatus
import si.caldetec.pergola.domain.model.LightState
import si.caldetec.pergola.domain.model.OperatingMode
import si.caldetec.pergola.domain.model.RgbColor
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.network.dto.DeviceDto
import si.caldetec.pergola.network.dto.EntityDto
import si.caldetec.pergola.network.dto.FirmwareCheckDto
import si.caldetec.pergola.network.dto.LanEndpointDto
import si.caldetec.pergola.network.dto.SiteDto

/*
 * DTO → domain model conversion. Pure functions, no state. State blobs are kept
 * as [kotlinx.serialization.json.JsonElement] in the DTO and pulled apart here,
 * because their shape is **kind-dependent** (covers `{position|pos,dir,state}`
 * vs LEDs `{on,brightness,...}`).
 */

// ── Operating mode ────────────────────────────────────────────────────────

/** `"local"` (any case) → [OperatingMode.LOCAL], anything else → [OperatingMode.CLOUD]. */
internal fun String?.toOperatingMode(): OperatingMode =
    if (this?.lowercase() == "local") OperatingMode.LOCAL else OperatingMode.CLOUD

// ── Site ──────────────────────────────────────────────────────────────────

internal fun SiteDto.toDomain(): Site = Site(
    id,
    name,
    null,
    timezone,
    deviceCount,
    entityCount,
    online,
    OperatingMode.CLOUD,
)

// ── Device ────────────────────────────────────────────────────────────────

internal fun DeviceDto.toDomain(): Device = Device(
    deviceId = id,
    siteId = siteId.orEmpty(),
    model = model.orEmpty(),
    firmware = fwVersion.orEmpty(),
    online = online,
    name = name.orEmpty(),
    lastSeen = lastSeen,
    cloudMode = OperatingMode.CLOUD,
    // Object ids of the endpoints this controller exposes.
    entityIds = entities.map { it.objectId },
    serial = serial,
)

// ── Firmware ──────────────────────────────────────────────────────────────

/** [FirmwareCheckDto] → domain [FirmwareStatus]. */
internal fun FirmwareCheckDto.toDomain(): FirmwareStatus = FirmwareStatus(
    deviceId = deviceId,
    current = current.orEmpty(),
    latest = latest?.version,
    channel = "stable",
    updateAvailable = updateAvailable && latest != null,
    state = when (otaState?.state) {
        "downloading" -> FirmwareState.DOWNLOADING
        "queued", "offered" -> FirmwareState.QUEUED
        "verifying" -> FirmwareState.VERIFYING
        "applying" -> FirmwareState.APPLYING
        "rebooting" -> FirmwareState.APPLYING
        "failed" -> FirmwareState.FAILED
        "rolled_back" -> FirmwareState.ROLLED_BACK
        else -> FirmwareState.IDLE
    },
    latestNotes = latest?.notes,
    latestSizeBytes = latest?.sizeBytes ?: 0L,
    newer = newer.map { FirmwareRelease(it.version, it.notes, it.publishedAt) },
    progressPct = otaState?.pct,
    error = otaState?.err,
)

/** [DeviceDto] with its reported firmware target → [FirmwareStatus]. */
internal fun DeviceDto.toFirmwareStatus(deviceId: String): FirmwareStatus {
    // updateAvailable is true when the target is non-blank and differs from current: current
    // "1.2.0" with target "1.3.0" gives true, equal values give false, and a null current with a
    // target "1.3.0" also gives true. State is always IDLE because no OTA progress is read here.
    val current = fwVersion
    val target = fwTarget
    return FirmwareStatus(
        deviceId = deviceId,
        current = current.orEmpty(),
        latest = target,
        channel = "stable",
        updateAvailable = !target.isNullOrBlank() && target != current,
        state = FirmwareState.IDLE,
    )
}

// ── Entity ────────────────────────────────────────────────────────────────

internal fun coverMovementOf(state: String?, dir: Int?, pos: Int?): CoverMovement {
    // An explicit movement `state` wins; otherwise it is derived from dir, then pos.
    when (state?.lowercase()) {
        "open" -> return CoverMovement.OPEN
        "closed" -> return CoverMovement.CLOSED
        "opening" -> return CoverMovement.OPENING
        "closing" -> return CoverMovement.CLOSING
        "stopped" -> return CoverMovement.STOPPED
    }
    // The sign of dir decides motion; dir 0 falls through to the position checks.
    if (dir != null) {
        if (dir > 0) return CoverMovement.OPENING
        if (dir < 0) return CoverMovement.CLOSING
    }
    if (pos != null) {
        // A position of 100 or more means fully open and 0 or less means closed, whatever dir was.
        if (pos >= 100) return CoverMovement.OPEN
        if (pos <= 0) return CoverMovement.CLOSED
        // A mid position counts as STOPPED only when dir was reported (it must be 0 here). With
        // pos 50 and dir 0 the result is STOPPED, but with pos 50 and dir null it is UNKNOWN.
        if (dir != null) return CoverMovement.STOPPED
    }
    // Reached when no known state string, dir and pos both null, dir 0 with pos null, or a mid
    // position with dir null.
    return CoverMovement.UNKNOWN
}

/**
 * The static `capabilities` field is `{ "<cap>": true|false,… }`, not a JSON
 * array. Drops only the ones explicitly set `false`; anything else yields an
 * empty set.
 */
private fun JsonElement?.toCapabilitySet(): Set<String> {
    val obj = this?.asObjectOrNull()
    if (obj != null) {
        // A value that is not a primitive makes jsonPrimitive throw, and a non-boolean primitive
        // gives null; both are kept. For example {"set_position":true,"tilt":false,"stop":1}
        // yields {set_position, stop}.
        return obj
            .filter { (_, v) -> runCatching { v.jsonPrimitive.booleanOrNull }.getOrNull() != false }
            .keys
    }
    // A null capabilities field or a JSON array lands here, and the empty set later makes
    // supportsPosition true.
    return emptySet()
}

internal fun String?.toColorMode(): ColorMode = when (this?.lowercase()) {
    "rgb" -> ColorMode.RGB
    "rgbw" -> ColorMode.RGBW
    "color_temp" -> ColorMode.COLOR_TEMP
    "brightness" -> ColorMode.BRIGHTNESS
    else -> ColorMode.NONE
}

/**
 * Stable cross-transport endpoint uid from the cloud `objectId` (`"ep24"` →
 * `"24"`), so a cloud and a LAN [Entity] for the same endpoint share one
 * [Entity.id] (`deviceId:uid`). Any other objectId is returned unchanged.
 */
internal fun String.endpointUidFromObjectId(): String =
    if (startsWith("ep") && length > 2 && drop(2).all { it.isDigit() }) drop(2) else this

internal fun EntityDto.toDomain(ownerDeviceId: String? = null): Entity {
    // LED zones are [EntityType.LIGHT], every other kind is a cover.
    val entityDeviceId = deviceId ?: ownerDeviceId.orEmpty()
    // An objectId such as "ep24" becomes "24"; "ep" alone or "epX1" stay unchanged.
    val endpointUid = objectId.endpointUidFromObjectId()
    val type = if (kind.equals("led_zone", ignoreCase = true) || kind.equals("led", ignoreCase = true)) {
        EntityType.LIGHT
    } else {
        EntityType.COVER
    }
    // Type and class are decided separately, so an unrecognised kind becomes a COVER with
    // DeviceClass.UNKNOWN.
    val dc = when (kind.lowercase()) {
        "shade", "blind" -> DeviceClass.SHADE
        "roof", "awning" -> DeviceClass.ROOF_AWNING
        "led", "led_zone" -> DeviceClass.LIGHT
        else -> DeviceClass.UNKNOWN
    }
    // If state or rfParams is missing or not a JSON object, every field read from it below is
    // null.
    val st = state?.asObjectOrNull()
    val rf = rfParams?.asObjectOrNull()
    val caps = capabilities.toCapabilitySet()

    // "position" is preferred; if it is absent or not an integer, "pos" is tried.
    val position = if (st != null) (st.intField("position") ?: st.intField("pos")) else null

    // With deviceId "d1" and objectId "ep24" the id is "d1:24". If neither the DTO nor the caller
    // supplies a device id, the cloud id is used instead, and that id will not match a LAN entity.
    return Entity(
        eid = if (entityDeviceId.isNotEmpty()) "$entityDeviceId:$endpointUid" else id,
        deviceId = entityDeviceId,
        type = type,
        deviceClass = dc,
        name = name.ifBlank { objectId },
        available = st?.boolField("available") ?: true,
        cloudId = id,
        uid = endpointUid,
        objectId = objectId,
        capabilities = caps,
        cover = if (type == EntityType.COVER) {
            // supportsPosition is true when no capabilities are known at all or when set_position
            // is present; a missing "available" flag counts as available.
            CoverState(
                movement = coverMovementOf(st?.stringField("state"), st?.intField("dir"), position),
                position = position,
                supportsPosition = caps.isEmpty() || caps.contains("set_position"),
                supportsTilt = false,
            )
        } else null,
        light = if (type == EntityType.LIGHT) {
            // A boolean "on" field wins; otherwise a state string equal to "on" in any case turns
            // the light on, and anything else, including no state, means off.
            LightState(
                on = st?.boolField("on") ?: (st?.stringField("state")?.equals("on", ignoreCase = true) == true),
                brightness = st?.intField("brightness"),
                colorMode = st?.stringField("color_mode").toColorMode(),
                color = st?.colorField("color"),
            )
        } else null,
        rfId = rfAddress?.takeIf { it.isNotBlank() },
        group = if (type == EntityType.COVER) rf?.intField("grp") else null,
        travelUpS = if (type == EntityType.COVER) rf?.intField("up_s") else null,
        travelDownS = if (type == EntityType.COVER) rf?.intField("dn_s") else null,
    )
}

/** Light `state.color` is a nested object `{"r":…,"g":…,"b":…}`. */
private fun JsonObject.colorField(key: String): RgbColor? {
    // Returns null if the object or any of r, g, b is missing or not an integer, so a colour is
    // never partly filled.
    val c = this[key]?.asObjectOrNull() ?: return null
    return RgbColor(c.intField("r") ?: return null, c.intField("g") ?: return null, c.intField("b") ?: return null)
}

/** LAN endpoints carry no state string; movement follows from direction and position. */
private fun lanCoverMovement(dir: Int, pos: Int): CoverMovement = coverMovementOf(null, dir, pos)

/** LAN endpoint → domain [Entity]. */
internal fun LanEndpointDto.toEntity(deviceId: String): Entity {
    // Only "led" is a light here; unlike the cloud mapping, "led_zone" and "awning" are not
    // recognised.
    val t = type.lowercase()
    val entityType = if (t == "led") EntityType.LIGHT else EntityType.COVER
    val dc = when (t) {
        "led" -> DeviceClass.LIGHT
        "roof" -> DeviceClass.ROOF_AWNING
        "shade" -> DeviceClass.SHADE
        else -> DeviceClass.UNKNOWN
    }
    // objectId is rebuilt as "ep" plus uid, which endpointUidFromObjectId maps back to the same
    // uid. LAN covers always report position support and no tilt, and a LAN light carries only its
    // on flag.
    return Entity(
        eid = "$deviceId:$uid",
        deviceId = deviceId,
        type = entityType,
        deviceClass = dc,
        name = name.ifBlank { "#$uid" },
        available = true,
        cloudId = null,
        uid = uid.toString(),
        objectId = "ep$uid",
        cover = if (entityType == EntityType.COVER) CoverState(lanCoverMovement(dir, pos), pos, true, false) else null,
        light = if (entityType == EntityType.LIGHT) LightState(ledOn) else null,
        rfId = id.takeIf { it.isNotBlank() },
        group = if (entityType == EntityType.COVER) grp else null,
        travelUpS = if (entityType == EntityType.COVER) upS else null,
        travelDownS = if (entityType == EntityType.COVER) dnS else null,
    )
}

/** LAN endpoint → [StateEvent]. */
internal fun LanEndpointDto.toStateEvent(deviceId: String): StateEvent {
    // The key matches the eid that toEntity builds, so events address the same entity.
    val key = "$deviceId:$uid"
    // Any type other than "led", in any case, is treated as a cover, in line with toEntity.
    return if (type.equals("led", ignoreCase = true)) {
        // LAN data has no brightness or colour, so both are sent as null.
        StateEvent.LightStateChanged(key, ledOn, null, null)
    } else {
        StateEvent.CoverStateChanged(key, lanCoverMovement(dir, pos), pos)
    }
}

// ── tiny helpers ──────────────────────────────────────────────────────────

/** The element as a [JsonObject], or null if it isn't one. */
private fun JsonElement.asObjectOrNull(): JsonObject? =
    runCatching { this.jsonObject }.getOrNull()

/**
 * jsonPrimitive throws on objects and arrays, which runCatching turns into null; intOrNull also
 * gives null for content like "abc" or 1.5.
 */
private fun JsonObject.intField(key: String): Int? =
    this[key]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }

/**
 * Booleans only; a string like "true" in quotes still parses, while other content yields null.
 */
private fun JsonObject.boolField(key: String): Boolean? =
    this[key]?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() }

/**
 * contentOrNull gives null for a JSON null and returns the text of numbers and booleans too, so a
 * numeric state reads as its digits.
 */
private fun JsonObject.stringField(key: String): String? =
    this[key]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
