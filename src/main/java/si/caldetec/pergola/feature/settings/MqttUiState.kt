/*
 * Holds the immutable state of an MQTT settings form: the field text, loading and saving flags,
 * port validity, the controller choices and an optional message.
 */
package si.caldetec.pergola.feature.settings

/**
 * A fresh instance starts with loading set to true and no controllers.
 */
data class MqttUiState(
    val loading: Boolean = true,
    val hasController: Boolean = false,
    val reachable: Boolean = false,
    val available: Boolean = true,
    val connected: Boolean = false,
    val host: String = "",
    val port: String = DEFAULT_PORT,
    val user: String = "",
    val password: String = "",
    val saving: Boolean = false,
    val canSave: Boolean = false,
    val portValid: Boolean = true,
    val controllers: List<ControllerOption> = emptyList(),
    val selectedId: String? = null,
    val message: String? = null,
) {
    companion object {
        /**
         * The port is kept as text to match the field; 1883 is the standard plain MQTT port.
         */
        const val DEFAULT_PORT = "1883"
    }
}
