package si.caldetec.pergola.feature.settings

/** Outcome of the "check for update" action across the user's cloud controllers. */
enum class FirmwareCheckState {
    /**
     * IDLE is the value FirmwareUiState starts with by default.
     */
    IDLE, CHECKING, UP_TO_DATE, UPDATE_AVAILABLE, SIGNED_OUT, NO_CLOUD_DEVICE, ERROR
}
