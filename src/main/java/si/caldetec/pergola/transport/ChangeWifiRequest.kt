package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.transport.lan.LanTarget

/** `/config` carrying the new Wi-Fi `ssid` and `password`. */
internal suspend fun LanEntityTransport.changeWifiRequest(
    target: LanTarget,
    ssid: String,
    password: String,
): Response<Unit> = lanConfigApi.changeWifi(
    url = base(target) + "/config",
    ssid = ssid,
    password = password,
)
