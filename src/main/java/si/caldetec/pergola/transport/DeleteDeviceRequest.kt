package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.transport.lan.LanTarget

/** `/api/device/del` for the device [uid]. */
internal suspend fun LanEntityTransport.deleteDeviceRequest(
    target: LanTarget,
    uid: String,
): Response<*> = lanApi.deleteDevice(
    url = base(target) + "/api/device/del",
    uid = uid,
)
