package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.network.dto.LanOkDto
import si.caldetec.pergola.transport.lan.LanTarget

/** `/api/cloud` carrying the cloud device id and the cloud password. */
internal suspend fun LanEntityTransport.pushCloudIdentityRequest(
    target: LanTarget,
    cloudDeviceId: String,
    password: String,
): Response<LanOkDto> = lanApi.cloudEnroll(
    url = base(target) + "/api/cloud",
    deviceId = cloudDeviceId,
    password = password,
)
