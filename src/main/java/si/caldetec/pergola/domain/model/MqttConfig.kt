/*
 * MQTT connection settings; all four fields are required, with no defaults.
 */
package si.caldetec.pergola.domain.model

data class MqttConfig(
    val host: String,
    val port: Int,
    val user: String,
    val on: Boolean,
)
