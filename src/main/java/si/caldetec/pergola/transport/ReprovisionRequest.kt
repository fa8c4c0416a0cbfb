package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.transport.lan.LanTarget

/** `/reprovision` on the gateway. */
internal suspend fun LanEntityTransport.reprovisionRequest(
    target: LanTarget,
): Response<Unit> = lanConfigApi.reprovision(base(target) + "/reprovision")
