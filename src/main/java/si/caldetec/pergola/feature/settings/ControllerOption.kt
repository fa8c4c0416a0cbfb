package si.caldetec.pergola.feature.settings

/** One controller in the MQTT screen's picker: its [id] and the [name] shown for it. */
data class ControllerOption(val id: String, val name: String)
