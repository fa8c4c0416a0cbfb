package si.caldetec.pergola.network.mapper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.network.dto.CommandRequestDto

/**
 * Converts a domain [Command] to a [CommandRequestDto].
 */
fun Command.toRequestDto(): CommandRequestDto = when (this) {
    Command.Open -> CommandRequestDto(action = "open")
    Command.Close -> CommandRequestDto(action = "close")
    Command.Stop -> CommandRequestDto(action = "stop")
    is Command.SetPosition -> CommandRequestDto(
        action = "set_position",
        args = buildMap { put("position", JsonPrimitive(position)) },
    )
    Command.Pair -> CommandRequestDto(action = "pair")
    Command.DimUp -> CommandRequestDto(action = "dimup")
    Command.DimDown -> CommandRequestDto(action = "dimdown")
    Command.DimStart -> CommandRequestDto(action = "dimstart")
    Command.DimStop -> CommandRequestDto(action = "dimstop")
    is Command.SetLight -> when {
        // Turning off ignores any brightness, color or temperature values.
        !on -> CommandRequestDto(action = "off")
        // With the light on and no brightness, color or temperature given, a bare "on" is sent
        // instead of a "set" request.
        brightness == null && color == null && colorTempKelvin == null -> CommandRequestDto(action = "on")
        else -> CommandRequestDto(
            action = "set",
            args = buildMap<String, JsonElement> {
                // Explicit light settings are always sent together with "state":"ON"
                put("state", JsonPrimitive("ON"))
                // Each null setting is left out of args, so only the given ones are sent.
                brightness?.let { put("level", JsonPrimitive(it)) }
                // Color is sent as a nested object with r, g and b keys.
                color?.let { c ->
                    put("color", JsonObject(mapOf(
                        "r" to JsonPrimitive(c.r),
                        "g" to JsonPrimitive(c.g),
                        "b" to JsonPrimitive(c.b),
                    )))
                }
                colorTempKelvin?.let { put("color_temp", JsonPrimitive(it)) }
            },
        )
    }
}

/**
 * Converts a domain [Command] to a [LanAction].
 * [Command.SetLight] is applied as ON/OFF only.
 */
internal fun Command.toLanAction(): LanAction = when (this) {
    // LAN action names differ from the cloud request's actions: Open and Close map to "up" and "down".
    Command.Open -> LanAction("up")
    Command.Close -> LanAction("down")
    Command.Stop -> LanAction("stop")
    Command.Pair -> LanAction("pair")
    Command.DimUp -> LanAction("dimup")
    Command.DimDown -> LanAction("dimdown")
    Command.DimStart -> LanAction("dimstart")
    Command.DimStop -> LanAction("dimstop")
    is Command.SetPosition -> LanAction("pos", position.coerceIn(0, 100))
    // Light commands are ON/OFF only
    is Command.SetLight -> LanAction(if (on) "on" else "off")
}
