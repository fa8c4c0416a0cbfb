package si.caldetec.pergola.domain.model

/**
 * A device-reported state change or event.
 */
sealed interface StateEvent {
    data class CoverStateChanged(
        val eid: String,
        val movement: CoverMovement,
        /** Null if the device didn't report it. */
        val position: Int?,
    ) : StateEvent

    /**
     * brightness and color may each be null regardless of on.
     */
    data class LightStateChanged(
        val eid: String,
        val on: Boolean,
        val brightness: Int?,
        val color: RgbColor?,
    ) : StateEvent

    /**
     * Keyed by deviceId rather than eid, unlike the other state changes, so it cannot be matched
     * by eid.
     */
    data class Availability(val deviceId: String, val online: Boolean) : StateEvent

    /**
     * result stays an uninterpreted String, so any value the device sends passes through
     * unchanged.
     */
    data class PairingEvent(val eid: String, val result: String) : StateEvent

    /**
     * Per-command outcome reported for a sent command.
     *
     * @param cmdId the originating command id.
     * @param deviceId that device's id.
     * @param progress the command's progress.
     * @param detail optional detail, else null.
     */
    data class CommandResult(
        val cmdId: String,
        val deviceId: String,
        val progress: CommandProgress,
        val detail: String? = null,
    ) : StateEvent

    /**
     * The broker's greeting / status chatter.
     */
    data class Hello(val deviceId: String?, val firmware: String?) : StateEvent

    /**
     * A firmware-update availability report.
     */
    data class Firmware(
        val deviceId: String,
        val updateAvailable: Boolean,
        val latest: String?,
    ) : StateEvent

    /** Anything we couldn't decode. */
    data class Unknown(val raw: String) : StateEvent
}
