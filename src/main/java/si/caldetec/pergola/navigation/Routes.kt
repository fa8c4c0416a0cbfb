package si.caldetec.pergola.navigation

import android.net.Uri

object Routes {
    const val INTRO = "intro"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    const val SITES = "sites"
    // The site's id is a path argument; the name is an optional query argument.
    const val SITE_DETAIL = "site/{siteId}?name={name}"
    const val CONTROL = "control"
    const val WELCOME = "welcome"
    const val ADD_DEVICE = "add_device"
    const val PROVISION = "provision"

    // Always Uri.encode the device id when building the route so NavHost
    // parses it back correctly.
    const val ADD_ENDPOINT = "add_endpoint/{deviceId}"

    const val SETTINGS = "settings"
    const val MQTT = "settings/mqtt"
    const val FIRMWARE = "settings/firmware"

    /** The site id is inserted as is; the name is Uri-encoded. */
    fun siteDetail(siteId: String, name: String): String =
        "site/$siteId?name=${Uri.encode(name)}"

    /**
     * Encoding keeps an id containing "/" in one path segment, e.g. "a/b" becomes
     * "add_endpoint/a%2Fb".
     */
    fun addEndpoint(deviceId: String): String =
        "add_endpoint/${Uri.encode(deviceId)}"

    /**
     * These names must match the placeholders in SITE_DETAIL and ADD_ENDPOINT, or argument lookup
     * finds nothing.
     */
    const val ARG_SITE_ID = "siteId"
    const val ARG_SITE_NAME = "name"
    const val ARG_DEVICE_ID = "deviceId"
}
