/*
 * Tests FirmwareViewModel, built from fakes whose answers come from mutable fields, so each test
 * changes a field and then builds a fresh model or calls update to see how the state reacts. The
 * first test walks the check state through auth, site, device and status outcomes. The second
 * drives update through a refused start, a polled download that ends on the new version, and a
 * reported failure. getFirmwareStatus answers are taken from the statuses list in order until one
 * remains, which then repeats, so a sequence of polls is written as a list.
 */
package si.caldetec.pergola.feature.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.FirmwareState
import si.caldetec.pergola.domain.model.FirmwareStatus
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.model.Site
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.DeviceRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.transport.DiscoveredController
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.feature.fakeOf

/** The cloud firmware check over the account's controllers, and one update followed to its end. */
@OptIn(ExperimentalCoroutinesApi::class)
class FirmwareViewModelTest {
    /**
     * Kept as a field so the first test can restore it after setting Unknown and SignedOut.
     */
    private val signedIn = AuthState.SignedIn(UserProfile("u1", "member@example.com", UserRole.MEMBER))
    /**
     * A MutableStateFlow, so the model built first in the check test sees later assignments to
     * auth.value without being rebuilt.
     */
    private val auth = MutableStateFlow<AuthState>(signedIn)
    /**
     * A var so a test can swap in a failure; the fake reads it on every refreshSites call.
     */
    private var sites: DataResult<List<Site>> = DataResult.Success(listOf(Site("s1", "Garden")))
    /**
     * One online device d1 on site s1, which matches the site above; the check test empties it to
     * reach NO_CLOUD_DEVICE.
     */
    private var devices = listOf(Device("d1", "s1", "pergola", "1.0", online = true))
    /**
     * The base status with an update offered; tests copy it to change current, state or progress.
     */
    private val outdated = FirmwareStatus("d1", current = "1.0", latest = "2.0", updateAvailable = true)
    /** Answers to getFirmwareStatus, in turn; the last one repeats. */
    private var statuses = mutableListOf<DataResult<FirmwareStatus>>(DataResult.Success(outdated))
    /**
     * Read when update is called; a failure here is expected to leave the card neither updating
     * nor done.
     */
    private var startAnswer: DataResult<Unit> = DataResult.Success(Unit)

    /**
     * Main is replaced before each test so coroutines the model starts on Main run on an
     * unconfined test dispatcher, which runs them eagerly; state can be asserted right after
     * model() without advancing time.
     */
    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Fakes are passed in constructor order, the second with no answers. Each lambda reads its
     * field at call time. For example, with statuses [A, B], the first call removes and returns A,
     * and B then stays and is returned on every later call.
     */
    private fun model() = FirmwareViewModel(
        fakeOf<LocalDeviceRepository>("getDevices" to { flowOf(emptyList<LocalDevice>()) }),
        fakeOf(),
        fakeOf<LanConnectivity>("start" to { }, "getDiscovered" to { flowOf(emptyList<DiscoveredController>()) }),
        fakeOf<AuthRepository>("getAuthState" to { auth }),
        fakeOf<SiteRepository>("refreshSites" to { sites }),
        fakeOf<DeviceRepository>(
            "getDevices" to { DataResult.Success(devices) },
            "getFirmwareStatus" to { if (statuses.size > 1) statuses.removeAt(0) else statuses[0] },
            "startFirmwareUpdate" to { startAnswer },
        ),
    )

    @Test
    fun checkStateFollowsAccountSitesDevicesAndStatuses() {
        // Set before construction, so CHECKING is seen while auth has not settled.
        auth.value = AuthState.Unknown
        val waiting = model()
        assertEquals(FirmwareCheckState.CHECKING, waiting.state.value.checkState)
        // The same model: its state follows the auth change without a rebuild.
        auth.value = AuthState.SignedOut
        assertEquals(FirmwareCheckState.SIGNED_OUT, waiting.state.value.checkState)

        auth.value = signedIn
        // From here each assertion builds a fresh model, so its check uses the field just changed.
        assertEquals(FirmwareCheckState.UPDATE_AVAILABLE, model().state.value.checkState)
        statuses = mutableListOf(DataResult.Success(outdated.copy(current = "2.0", updateAvailable = false)))
        assertEquals(FirmwareCheckState.UP_TO_DATE, model().state.value.checkState)
        statuses = mutableListOf(DataResult.Failure(PergolaError.Unreachable()))
        assertEquals(FirmwareCheckState.ERROR, model().state.value.checkState)
        // statuses still holds a failure here, yet the expected state is NO_CLOUD_DEVICE once the
        // device list is empty.
        devices = emptyList()
        assertEquals(FirmwareCheckState.NO_CLOUD_DEVICE, model().state.value.checkState)
        // A failed site refresh gives ERROR even though devices is also empty.
        sites = DataResult.Failure(PergolaError.Unreachable())
        assertEquals(FirmwareCheckState.ERROR, model().state.value.checkState)
    }

    @Test
    fun updateIsFollowedUntilTheNewVersionOrAFailure() = runTest {
        // Built with the default outdated status, giving one cloud card for d1.
        val vm = model()
        // Changed after construction; update reads it when called.
        startAnswer = DataResult.Failure(PergolaError.Unreachable())
        vm.update("d1")
        assertEquals(false to false, vm.state.value.cloud.single().let { it.updating to it.updateDone })

        startAnswer = DataResult.Success(Unit)
        // Two poll answers: a download at 40%, then version 2.0 with no update; the second repeats
        // for any later poll.
        statuses = mutableListOf(
            DataResult.Success(outdated.copy(state = FirmwareState.DOWNLOADING, progressPct = 40)),
            DataResult.Success(outdated.copy(current = "2.0", updateAvailable = false)),
        )
        vm.update("d1")
        // Moves virtual time just past 3 000 ms; by then the test expects the first poll's 40%
        // with the update still running.
        advanceTimeBy(3_001)
        assertEquals(true to 40, vm.state.value.cloud.single().let { it.updating to it.status.progressPct })
        // Runs the remaining polls; the second answer ends the update as done and turns the check
        // state to UP_TO_DATE.
        advanceUntilIdle()
        assertEquals(false to true, vm.state.value.cloud.single().let { it.updating to it.updateDone })
        assertEquals(FirmwareCheckState.UP_TO_DATE, vm.state.value.checkState)

        // Reset to outdated before building, so the new model starts with an update available; the
        // FAILED list only answers the polls after update.
        statuses = mutableListOf(DataResult.Success(outdated))
        val again = model()
        statuses = mutableListOf(DataResult.Success(outdated.copy(state = FirmwareState.FAILED)))
        again.update("d1")
        advanceUntilIdle()
        // A FAILED state ends the follow-up with the card neither updating nor done.
        assertEquals(false to false, again.state.value.cloud.single().let { it.updating to it.updateDone })
    }
}
