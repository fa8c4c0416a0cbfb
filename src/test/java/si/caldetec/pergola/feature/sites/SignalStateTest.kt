/*
 * Checks signalStateFrom, which turns a WifiSignal into bars, level, rssi and reachable. Bars and
 * level use separate cut-offs, so -67 and -80 fall on different sides of them.
 */
package si.caldetec.pergola.feature.sites

import org.junit.Assert.assertEquals
import org.junit.Test
import si.caldetec.pergola.designsystem.component.SignalLevel
import si.caldetec.pergola.domain.model.WifiSignal

/** Bars and level the signal chip gets from a controller's RSSI. */
class SignalStateTest {
    /**
     * Returns bars, level and the echoed rssi; ssid is fixed, so only rssi and up vary.
     */
    private fun read(rssi: Int, up: Boolean = true) = signalStateFrom(WifiSignal(up = up, rssi = rssi, ssid = "home"))
        .let { Triple(it.bars, it.level, it.rssi) }

    @Test
    fun barsAndLevelFollowTheirOwnCutOffs() {
        assertEquals(Triple(4, SignalLevel.GOOD, -60), read(-60))
        assertEquals(Triple(3, SignalLevel.GOOD, -66), read(-66))
        // -67 is three bars but only OK: GOOD is strictly above -67.
        assertEquals(Triple(3, SignalLevel.OK, -67), read(-67))
        assertEquals(Triple(2, SignalLevel.OK, -75), read(-75))
        assertEquals(Triple(1, SignalLevel.OK, -80), read(-80))
        assertEquals(Triple(1, SignalLevel.WEAK, -81), read(-81))
    }

    @Test
    fun linkDownOrNonNegativeRssiIsOneWeakBarAndALinkDownIsNotReachable() {
        // A link that is down with a strong RSSI, and a link that is up with RSSI 0.
        for ((up, rssi) in listOf(false to -50, true to 0)) {
            val s = signalStateFrom(WifiSignal(up = up, rssi = rssi))
            assertEquals(1, s.bars)
            assertEquals(SignalLevel.WEAK, s.level)
            // reachable follows up alone: false in the first case, true for RSSI 0 despite its
            // single weak bar.
            assertEquals(up, s.reachable)
        }
    }
}
