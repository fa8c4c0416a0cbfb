/*
 * Looks up a string, a plural, two drawables and a font by their R ids in the resources
 * Robolectric loads. It checks the entry name behind each id, and that the string, the plural and
 * one drawable actually load.
 */
package si.caldetec.pergola.designsystem

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ids pinned in designsystem/R.java resolve, in the resource table the app loads, to real resources. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun pinnedIdsResolveToTheirResources() {
        val res = context.resources
        assertEquals("action_back", res.getResourceEntryName(R.string.action_back))
        assertTrue(context.getString(R.string.action_back).isNotBlank())
        assertEquals("site_devices_count", res.getResourceEntryName(R.plurals.site_devices_count))
        // For a count of 3 the quantity string is formatted with 3, so it must contain that digit.
        assertTrue(res.getQuantityString(R.plurals.site_devices_count, 3, 3).contains("3"))
        assertEquals("ic_mp_mark", res.getResourceEntryName(R.drawable.ic_mp_mark))
        // ic_device_roof is only loaded; its entry name is not checked.
        assertNotNull(context.getDrawable(R.drawable.ic_device_roof))
        assertEquals("outfit_variable", res.getResourceEntryName(R.font.outfit_variable))
    }
}
