package si.caldetec.pergola.feature.sites

/**
 * State of the add wizard.
 */
data class AddEndpointUiState(
    val step: AddStep = AddStep.TYPE,
    val type: EndpointType? = null,
    val name: String = "",
    val showAdvanced: Boolean = false,
    // Optional override; empty means no override.
    val rfId: String = "",
    val group: String = "",
    val creating: Boolean = false,
    /** Set once the endpoint has been created. */
    val createdUid: String? = null,
    /** Second uid of a roof+LED add. */
    val createdLedUid: String? = null,
    val pairing: Boolean = false,
    val paired: Boolean = false,
    val verified: Boolean = false,
    /** Whether the roof also has the LED part. */
    val roofHasLed: Boolean = true,
    val ledCleanupFailed: Boolean = false,
    val confirmCancel: Boolean = false,
    val cancelling: Boolean = false,
    /** Cancel completed. */
    val cancelled: Boolean = false,
    val error: String? = null,
    /** True when the current attempt goes over the cloud. */
    val viaCloud: Boolean = false,
) {
    /** True for the roof and LED flows. */
    val roofFlow: Boolean get() = type == EndpointType.ROOF || type == EndpointType.LED
}
