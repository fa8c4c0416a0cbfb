/*
 * Tests SitesListViewModel with a fake SiteRepository whose refresh and create answers come from
 * fields, a profile fake with the INSTALLER role, and empty fakes for the rest. Main is set to an
 * unconfined dispatcher in init, before viewModel is constructed, so refresh and submit have
 * finished by the next assertion. The first test covers where load errors appear. The second
 * covers name checks and the refusal text for each create failure. Expected texts are resolved
 * through the same Robolectric Context the model uses.
 */
package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.feature.fakeOf

/** The sites list's load errors and the create-site form: its checks and the text for each refusal. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SitesListViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Init blocks run in declaration order with the property initialisers, so Main is set before
     * viewModel below is built.
     */
    init { Dispatchers.setMain(UnconfinedTestDispatcher()) }

    private var sites: DataResult<List<Site>> = DataResult.Success(emptyList())
    /**
     * Each createSite call records its name argument in createdNames before returning this answer.
     */
    private var created: DataResult<Site> = DataResult.Success(Site("s2", "Garden"))
    private val createdNames = mutableListOf<String>()
    private val siteRepository = fakeOf<SiteRepository>(
        "refreshSites" to { _ -> sites },
        "createSite" to { args -> created.also { createdNames += args[0] as String } },
    )

    // An installer manages sites, so an empty list starts no controller search.
    private val viewModel = SitesListViewModel(
        context,
        siteRepository,
        fakeOf("currentProfile" to { _ -> UserProfile("u1", "ana@example.com", UserRole.INSTALLER) }),
        SavedStateHandle(),
        fakeOf(),
        fakeOf(),
        fakeOf(),
    )
    /**
     * Read afresh on each access.
     */
    private val state get() = viewModel.uiState.value

    private fun text(id: Int) = context.getString(id)

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun loadFailureIsInlineUntilSitesArePresentThenASnackbar() {
        sites = DataResult.Failure(PergolaError.Unreachable())
        viewModel.refresh()
        // With no sites loaded yet, an Unreachable failure shows inline as the network text, and
        // loading is false.
        assertEquals(false to text(R.string.login_error_network), state.loading to state.loadError)
        // Any other failure, here a Server error, gets the generic load text.
        sites = DataResult.Failure(PergolaError.Server("down"))
        viewModel.refresh()
        assertEquals(text(R.string.sites_error_generic), state.loadError)

        sites = DataResult.Success(listOf(Site("s1", "Home")))
        viewModel.refresh()
        // A successful load clears the inline error.
        assertNull(state.loadError)
        sites = DataResult.Failure(PergolaError.Unreachable())
        // Once sites are present, a failed refresh keeps the list, shows a snackbar message, and
        // leaves loadError null.
        viewModel.refresh()
        assertEquals(listOf("Home") to text(R.string.sites_refresh_failed), state.sites.map { it.name } to state.message)
        assertNull(state.loadError)
    }

    @Test
    fun createSiteRefusesABlankNameAndWordsEachRefusal() {
        viewModel.openCreateSite()
        // A name that is only whitespace is refused before the repository is called, so
        // createdNames stays empty.
        viewModel.setNewSiteName("   ")
        viewModel.submitCreateSite()
        assertEquals(text(R.string.create_site_error_name), state.createSite?.error)
        assertEquals(emptyList<String>(), createdNames)
        // A 100-character name is cut to 80 by the setter.
        viewModel.setNewSiteName("x".repeat(100))
        assertEquals(80, state.createSite?.name?.length)

        // The surrounding spaces are trimmed on submit; the last check expects "Garden" as the
        // name sent.
        viewModel.setNewSiteName("  Garden ")
        // A 403 and Unauthorized share the forbidden text, other Api failures get the generic
        // failure text, and Unreachable gets the network text; busy is false after each.
        for ((error, id) in listOf(
            PergolaError.Api(403, null, null) to R.string.create_site_error_forbidden,
            PergolaError.Unauthorized to R.string.create_site_error_forbidden,
            PergolaError.Api(500, "oops", null) to R.string.create_site_error_failed,
            PergolaError.Unreachable() to R.string.login_error_network,
        )) {
            created = DataResult.Failure(error)
            viewModel.submitCreateSite()
            assertEquals(false to text(id), state.createSite?.let { it.busy to it.error })
        }

        created = DataResult.Success(Site("s2", "Garden"))
        viewModel.submitCreateSite()
        assertEquals("Garden", createdNames.last())
        // Success closes the form and reports a message that names the new site.
        assertNull(state.createSite)
        assertEquals(context.getString(R.string.create_site_created, "Garden"), state.message)
    }
}
