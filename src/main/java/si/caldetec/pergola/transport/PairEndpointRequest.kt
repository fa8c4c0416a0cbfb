package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.transport.lan.LanTarget

/** `/cmd` with `{uid, action:"pair"}`. */
internal suspend fun LanEntityTransport.pairEndpointRequest(
    target: LanTarget,
    uid: String,
): Response<*> = lanApi.command(
    url = base(target) + "/cmd",
    uid = uid,
    action = "pair",
)
