/*
 * Sends one device command as a GET to the target's /cmd path.
 */
package si.caldetec.pergola.transport

import retrofit2.Response
import si.caldetec.pergola.network.mapper.LanAction
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * A null action position is left out of the query.
 */
internal suspend fun LanEntityTransport.sendCommandRequest(
    target: LanTarget,
    uid: String,
    action: LanAction,
): Response<*> =
    lanApi.command(base(target) + "/cmd", uid, action.action, action.position)
