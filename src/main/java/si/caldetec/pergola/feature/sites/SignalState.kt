/*
 * Signal snapshot; its defaults read as unreachable, zero bars and OFFLINE level.
 */
package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.designsystem.component.SignalLevel

data class SignalState(
    val reachable: Boolean = false,
    val rssi: Int = 0,
    val bars: Int = 0,
    val level: SignalLevel = SignalLevel.OFFLINE,
    val ssid: String = "",
)
