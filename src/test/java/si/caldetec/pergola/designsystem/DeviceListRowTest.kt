/*
 * Renders one DeviceListRow for a light held in Compose state and records the toggle and dim
 * callbacks in calls. A press on the on cell held for 500 ms of the test clock starts a dim. The
 * entity is then replaced by a copy marked unavailable, and the row must report the dim's end
 * although the finger never lifts.
 */
package si.caldetec.pergola.designsystem

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.designsystem.component.DeviceListRow
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.EntityType

/** The light's on cell dims while held, and a hold that started always ends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceListRowTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aHoldEndsWhenTheLightTurnsUnavailableUnderTheFinger() {
        // Kept in mutableStateOf so assigning a new copy recomposes the row.
        val light = mutableStateOf(Entity("c:2", "c", EntityType.LIGHT, DeviceClass.LIGHT, "Roof light"))
        val calls = mutableListOf<String>()
        compose.setContent {
            DeviceListRow(
                light.value, onUp = {}, onStop = {}, onDown = {}, onToggleLight = { calls += "toggle" },
                onDimStart = { calls += "start" }, onDimStop = { calls += "stop" }, onSetPosition = {}, onConfig = {},
            )
        }
        // The cell is found by its content description, read from the same resources the row uses.
        val onCell = ApplicationProvider.getApplicationContext<Application>().getString(R.string.cd_led_on)
        compose.onNodeWithContentDescription(onCell).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(500)
        // Half a second of press counts as a hold: the dim starts and no toggle is recorded.
        assertEquals(listOf("start"), calls)

        light.value = light.value.copy(available = false)
        compose.waitForIdle()
        // stop follows start once the row has recomposed as unavailable.
        assertEquals(listOf("start", "stop"), calls)
    }
}
