package si.caldetec.pergola.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** The start as Android makes it: PergolaApplication, MainActivity, the intro, then the home route. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun newUserSeesTheIntroThenWelcome() {
        app.click(app.text(R.string.action_skip))
        app.waitFor(app.text(R.string.action_set_up_device))
        app.waitFor(app.text(R.string.action_control_now))
    }
}
