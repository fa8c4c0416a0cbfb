package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * Posts to the target's /config path. A null password leaves the mpass field out of the form.
 */
internal suspend fun LanEntityTransport.saveMqttRequest(
    target: LanTarget,
    host: String,
    port: Int,
    user: String,
    password: String?,
): Response<Unit> =
    // A blank password is sent as absent rather than as an empty field.
    lanConfigApi.saveMqtt(base(target) + "/config", host, port, user, password?.takeIf { it.isNotBlank() })
