package si.caldetec.pergola.network.mapper

import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import si.caldetec.pergola.domain.model.ColorMode
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.EntityType
import si.caldetec.pergola.domain.model.FirmwareState
import si.caldetec.pergola.domain.model.LightState
import si.caldetec.pergola.domain.model.RgbColor
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.dto.EntityDto
import si.caldetec.pergola.network.dto.FirmwareCheckDto
import si.caldetec.pergola.network.dto.LanStateDto

/** Wire JSON → domain models, and domain commands → wire, for both transports. */
class MappersTest {

    @Test
    fun cloudAndLanEndpointsMapToTheSameEntity() {
        // A roof whose capabilities set set_position to false and whose state marks it
        // unavailable.
        val cloudRoof = defaultJson.decodeFromString<EntityDto>(
            """{"id":"e9","device_id":"d1","kind":"roof","name":"Roof","object_id":"ep24","rf_address":"A1",
            "rf_params":{"grp":3,"up_s":20,"dn_s":18},"capabilities":{"open":true,"set_position":false},
            "state":{"pos":100,"available":false}}""",
        ).toDomain()
        // This payload has no device_id, so the owner id d1 is passed in.
        val cloudLed = defaultJson.decodeFromString<EntityDto>(
            """{"id":"e10","kind":"led_zone","object_id":"ep25","state":{"state":"ON","brightness":50,
            "color_mode":"rgb","color":{"r":1,"g":2,"b":3}}}""",
        ).toDomain(ownerDeviceId = "d1")
        // The LAN endpoints carry no device id, so d1 is given to toEntity; the second endpoint
        // has an empty name.
        val lan = defaultJson.decodeFromString<LanStateDto>(
            """{"endpoints":[{"uid":24,"type":"roof","name":"Roof","dir":0,"pos":100,"id":"A1","grp":3,"up_s":20,"dn_s":18},
            {"uid":25,"type":"led","name":"","led_on":true}]}""",
        ).endpoints.map { it.toEntity("d1") }

        // The cloud ids e9 and e10 do not enter the eid: both transports give d1:24 and d1:25.
        assertEquals(listOf("d1:24", "d1:25"), listOf(cloudRoof.eid, cloudLed.eid))
        assertEquals(listOf("d1:24", "d1:25"), lan.map { it.eid })
        with(cloudRoof) {
            assertEquals(listOf(EntityType.COVER, DeviceClass.ROOF_AWNING), listOf(type, deviceClass))
            // cloudId comes from id, uid matches object_id ep24 and LAN uid 24, and rfId comes
            // from rf_address.
            assertEquals(listOf("e9", "24", "A1"), listOf(cloudId, uid, rfId))
            // The cloud payload nests grp, up_s and dn_s under rf_params; the LAN payload has them
            // flat, with the same result.
            assertEquals(listOf(3, 20, 18), listOf(group, travelUpS, travelDownS))
            assertFalse(available)
            // A capability list without set_position turns the slider off.
            assertEquals(CoverState(CoverMovement.OPEN, 100, supportsPosition = false), cover)
        }
        // color_mode "rgb" maps to ColorMode.RGB, with brightness and color taken as given.
        assertEquals(LightState(true, 50, ColorMode.RGB, RgbColor(1, 2, 3)), cloudLed.light)
        with(lan[0]) {
            // A LAN endpoint has no cloud id.
            assertEquals(listOf(null, "24", "A1"), listOf(cloudId, uid, rfId))
            assertEquals(listOf(3, 20, 18), listOf(group, travelUpS, travelDownS))
            // The LAN payload has no capabilities, so supportsPosition keeps CoverState's default.
            assertEquals(CoverState(CoverMovement.OPEN, 100), cover)
        }
        // Type "led" maps to LIGHT, and the empty name becomes "#" followed by the uid.
        assertEquals(listOf(EntityType.LIGHT, "#25"), listOf(lan[1].type, lan[1].name))
        // led_on alone sets the on flag; the other light fields keep their defaults.
        assertEquals(LightState(true), lan[1].light)
    }

    @Test
    fun coverMovementPrefersStateThenDirectionThenPosition() {
        // An explicit state string wins over direction and position.
        assertEquals(CoverMovement.CLOSING, coverMovementOf("Closing", 1, 100))
        // With no state, direction 1 gives OPENING even at position 100.
        assertEquals(CoverMovement.OPENING, coverMovementOf(null, 1, 100))
        // Direction 0 with position 0 is CLOSED and with 40 is STOPPED; with no direction,
        // position 40 gives UNKNOWN.
        assertEquals(CoverMovement.CLOSED, coverMovementOf(null, 0, 0))
        assertEquals(CoverMovement.STOPPED, coverMovementOf(null, 0, 40))
        assertEquals(CoverMovement.UNKNOWN, coverMovementOf(null, null, 40))
    }

    @Test
    fun firmwareCheckNeedsALatestReleaseToOfferAnUpdate() {
        val check = defaultJson.decodeFromString<FirmwareCheckDto>(
            """{"device_id":"d1","current":"1.0.0","latest":{"version":"1.1.0","notes":"n","size_bytes":1024},
            "update_available":true,"newer":[{"version":"1.1.0","published_at":"2024-01-01"}],
            "ota_state":{"state":"rebooting","pct":90}}""",
        ).toDomain()
        assertEquals(listOf("1.0.0", "1.1.0", "n"), listOf(check.current, check.latest, check.latestNotes))
        // ota_state "rebooting" maps to APPLYING, size_bytes becomes the Long 1024, and pct
        // becomes progressPct.
        assertEquals(listOf(true, FirmwareState.APPLYING, 1024L, 90), listOf(check.updateAvailable, check.state, check.latestSizeBytes, check.progressPct))
        assertEquals("2024-01-01", check.newer.single().publishedAt)

        val noRelease = defaultJson.decodeFromString<FirmwareCheckDto>("""{"device_id":"d1","update_available":true}""")
        assertFalse(noRelease.toDomain().updateAvailable)
    }

    @Test
    fun commandsMapToTheCloudBodyAndTheLanAction() {
        // Encodes the cloud request DTO with the same defaultJson used for decoding.
        fun body(command: Command) = defaultJson.encodeToString(command.toRequestDto())
        // A command without arguments encodes with no args key.
        assertEquals("""{"action":"open"}""", body(Command.Open))
        assertEquals("""{"action":"set_position","args":{"position":55}}""", body(Command.SetPosition(55)))
        assertEquals("""{"action":"on"}""", body(Command.SetLight(true)))
        // Turning off drops the brightness.
        assertEquals("""{"action":"off"}""", body(Command.SetLight(false, brightness = 80)))
        // Turning on with a brightness or color uses "set", with state, level and color.
        assertEquals(
            """{"action":"set","args":{"state":"ON","level":80,"color":{"r":1,"g":2,"b":3}}}""",
            body(Command.SetLight(true, brightness = 80, color = RgbColor(1, 2, 3))),
        )
        assertEquals(LanAction("up"), Command.Open.toLanAction())
        // Position 150 is sent to the LAN as "pos" 100.
        assertEquals(LanAction("pos", 100), Command.SetPosition(150).toLanAction())
        // The LAN "on" action carries no brightness.
        assertEquals(LanAction("on"), Command.SetLight(true, brightness = 10).toLanAction())
    }
}
