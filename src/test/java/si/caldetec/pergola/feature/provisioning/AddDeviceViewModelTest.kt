/*
 * Drives AddDeviceViewModel through its site and code pages with fakes built by fakeOf. The fakes'
 * answers read this test's mutable fields, so each step can change what the repositories return.
 * claim records its second argument, the code, and returns claimAnswer, and createSite records its
 * first argument, the name, and returns createAnswer. refreshSites and getSiteDetail return the
 * current sites and siteDevices. shows checks the error text and whether the model offers a retry.
 */
package si.caldetec.pergola.feature.provisioning

import android.app.Application
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.model.SiteDetail
import si.caldetec.pergola.domain.repository.ProvisioningRepository
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.feature.fakeOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddDeviceViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val garden = Site("s1", "Garden")
    private var sites = listOf(garden)
    private var siteDevices = emptyList<Device>()
    private var claimAnswer: DataResult<String> = DataResult.Success("abc")
    private var createAnswer: DataResult<Site> = DataResult.Success(garden)
    private val claimed = mutableListOf<String>()
    private val created = mutableListOf<String>()

    /**
     * A fresh model per call, over an empty SavedStateHandle; a call to any other repository
     * method fails the test.
     */
    private fun model() = AddDeviceViewModel(
        context,
        fakeOf<ProvisioningRepository>("claim" to { a -> claimed += a[1] as String; claimAnswer }),
        fakeOf<SiteRepository>(
            "refreshSites" to { DataResult.Success(sites) },
            "getSiteDetail" to { DataResult.Success(SiteDetail(garden, siteDevices)) },
            "createSite" to { a -> created += a[0] as String; createAnswer },
        ),
        SavedStateHandle(),
    )

    private fun AddDeviceViewModel.shows(text: Int, retryable: Boolean) {
        assertEquals(context.getString(text), state.value.error)
        assertEquals(retryable, state.value.retryable)
    }

    @Test
    fun claimCodeIsCheckedAndEachRefusalGetsItsText() {
        val model = model()
        // With one existing site, continuing goes straight to the code page.
        model.continueFromSite()
        assertEquals(WizardPage.CODE, model.state.value.page)
        // A code needs text on both sides of a dot; each malformed one is refused without calling
        // claim.
        for (bad in listOf("abc", "abc.", ".token")) {
            model.setClaimCode(bad)
            model.submit()
            model.shows(R.string.claim_error_format, retryable = false)
        }
        assertEquals(emptyList<String>(), claimed)

        // Spaces around the code and around the dot are removed and the case is kept, so claim
        // receives ABC.token.
        model.setClaimCode(" ABC . token ")
        // 403 and Unauthorized both read as forbidden, 404 as an invalid code and 429 as rate
        // limited. Only the network and server failures offer a retry, and every refusal stays on
        // the code page.
        listOf(
            PergolaError.Api(403, "forbidden", null) to (R.string.claim_error_forbidden to false),
            PergolaError.Unauthorized to (R.string.claim_error_forbidden to false),
            PergolaError.Api(404, "not_found", null) to (R.string.claim_error_invalid to false),
            PergolaError.Api(429, null, null) to (R.string.claim_error_rate_limited to false),
            PergolaError.Unreachable() to (R.string.claim_error_network to true),
            PergolaError.Server("boom") to (R.string.claim_error_generic to true),
        ).forEach { (error, expected) ->
            claimAnswer = DataResult.Failure(error)
            model.submit()
            assertEquals(WizardPage.CODE, model.state.value.page)
            model.shows(expected.first, expected.second)
        }
        assertEquals("ABC.token", claimed.last())

        // A 404 for a controller that is already in the site counts as claimed.
        siteDevices = listOf(Device("abc", "s1", "pergola", "1.0", online = true))
        claimAnswer = DataResult.Failure(PergolaError.Api(404, "not_found", null))
        model.submit()
        assertEquals(WizardPage.DONE, model.state.value.page)
        assertEquals("ABC" to "Garden", model.state.value.doneDeviceId to model.state.value.doneSiteName)
    }

    @Test
    fun siteCreationAfterAnUncertainFailureReusesTheSiteItMade() {
        // With no sites the model opens in new-site mode, and an empty name is refused before
        // createSite is called.
        sites = emptyList()
        val model = model()
        assertEquals(true, model.state.value.newSiteMode)
        model.continueFromSite()
        model.shows(R.string.create_site_error_name, retryable = false)

        // The name reaches createSite trimmed. A 403 offers no retry; an unreachable cloud does.
        model.setNewSiteName("  Garden ")
        createAnswer = DataResult.Failure(PergolaError.Api(403, null, null))
        model.continueFromSite()
        model.shows(R.string.create_site_error_forbidden, retryable = false)
        createAnswer = DataResult.Failure(PergolaError.Unreachable())
        model.continueFromSite()
        model.shows(R.string.login_error_network, retryable = true)

        // The lost answer had created it: the retry finds it by name instead of making another.
        sites = listOf(garden.copy(name = "GARDEN"))
        model.continueFromSite()
        // Two create calls in all; the third attempt matched GARDEN to Garden without regard to
        // case and selected s1.
        assertEquals(listOf("Garden", "Garden"), created)
        assertEquals(WizardPage.CODE, model.state.value.page)
        assertEquals("s1", model.state.value.selectedSiteId)
    }
}
