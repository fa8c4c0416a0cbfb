package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.designsystem.component.SignalLevel
import si.caldetec.pergola.domain.model.WifiSignal

// Map the domain `WifiSignal` onto the `SignalState` for the panel: the RSSI, a
// 1…4-bar estimate, and the RSSI quality level driving the bar color
// (good >-67, ok -67…-80, weak <-80). A failed read or a non-negative RSSI maps
// to one weak bar.
fun signalStateFrom(sig: WifiSignal): SignalState {
    // `up` is set to true here even when `sig.up` is false.
    if (!sig.up || sig.rssi >= 0) {
        return SignalState(up = true, dBm = sig.rssi, bars = 1, level = SignalLevel.WEAK, ssid = sig.ssid)
    }
    // Bar and level cut-offs differ: -70 gives 2 bars but OK, and -67 gives 3 bars yet OK, since
    // GOOD is strictly above -67.
    val bars = when {
        sig.rssi >= -60 -> 4
        sig.rssi >= -67 -> 3
        sig.rssi >= -75 -> 2
        else -> 1
    }
    val level = when {
        sig.rssi > -67 -> SignalLevel.GOOD
        sig.rssi >= -80 -> SignalLevel.OK
        else -> SignalLevel.WEAK
    }
    return SignalState(up = true, dBm = sig.rssi, bars = bars, level = level, ssid = sig.ssid)
}
