/*
 * Bundles the operating mode and Wi-Fi credentials with optional broker and local API settings;
 * the broker port defaults to 1883.
 */
package si.caldetec.pergola.domain.model

data class ProvisioningConfig(
    val cloudMode: OperatingMode,
    val wifiSsid: String,
    val wifiPassword: String,
    val brokerHost: String? = null,
    val brokerPort: Int? = 1883,
    val discoveryPrefix: String = "homeassistant",
    val localApiToken: String? = null,
)
