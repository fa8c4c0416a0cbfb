package si.caldetec.pergola.domain.model

/** Controller information: network status, firmware build and optional MQTT configuration. */
data class ControllerInfo(
    val name: String,
    val ip: String,
    val fw: String,
    val wifiUp: Boolean,
    val ssid: String,
    val rssi: Int,
    val build: String = "",
    val mqtt: MqttConfig? = null,
)
