package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.network.dto.LanAddDto
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * `/api/device/add` with `type` and `name`. A blank `rfId` or `group` is sent as null, and a `roof` added
 * without LED gets `led = "0"`.
 */
internal suspend fun LanEntityTransport.addEndpointRequest(
    target: LanTarget,
    type: String,
    name: String,
    rfId: String?,
    group: String?,
    withLed: Boolean,
): Response<LanAddDto> = lanApi.addDevice(
    url = base(target) + "/api/device/add",
    type = type,
    name = name,
    id = rfId?.takeUnless { it.isBlank() },
    group = group?.takeUnless { it.isBlank() },
    led = if (!withLed && type == "roof") "0" else null,
)
