package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.network.dto.LanHealthDto
import si.caldetec.pergola.transport.lan.LanTarget

/** `/api/health` -> the gateway health body. */
internal suspend fun LanEntityTransport.pairStatusRequest(
    target: LanTarget,
): Response<LanHealthDto> = lanApi.health(base(target) + "/api/health")
