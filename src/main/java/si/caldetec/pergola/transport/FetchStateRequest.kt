package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.network.dto.LanStateDto
import si.caldetec.pergola.transport.lan.LanTarget

/** `/api/state` -> the gateway state snapshot. */
internal suspend fun LanEntityTransport.fetchStateRequest(
    target: LanTarget,
): Response<LanStateDto> = lanApi.state(base(target) + "/api/state")
