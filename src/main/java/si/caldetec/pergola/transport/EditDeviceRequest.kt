package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.transport.lan.LanTarget

/** `/api/device/edit` -- sends the [edit]'s name, rf id, group and up/down times for the device [uid]. */
internal suspend fun LanEntityTransport.editDeviceRequest(
    target: LanTarget,
    uid: String,
    edit: DeviceEdit,
): Response<*> = lanApi.editDevice(
    url = base(target) + "/api/device/edit",
    uid = uid,
    name = edit.name,
    id = edit.rfId,
    group = edit.group,
    upSeconds = edit.upS,
    downSeconds = edit.dnS,
)
