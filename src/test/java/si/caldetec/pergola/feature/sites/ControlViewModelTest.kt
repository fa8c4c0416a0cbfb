/*
 * Builds one ControlViewModel per test from fakes, in constructor order, and checks the merged
 * card list, the path each card is read over, command routing, and the messages and account data
 * the model publishes. Robolectric supplies the Context, so expected messages are resolved from
 * the same string resources the model uses. A StandardTestDispatcher becomes Main while the
 * instance is created, so nothing the model launches runs until settle advances virtual time. The
 * fakes record into sent and accountReads and expose outcomes and links as flows that a test
 * pushes into.
 */
package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandOutcome
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.EntityType
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.model.TransportMode
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.CloudLinkStatus
import si.caldetec.pergola.domain.repository.SignedOutInfo
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.transport.DiscoveredController
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.feature.fakeOf

/**
 * The dashboard's cards: saved, linked and account-only controllers merged, each read over the
 * path its card allows, and what the view model reports back (links, outcomes, account notices).
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ControlViewModelTest {
    /**
     * Application context from Robolectric, passed to the model and also used to build expected
     * messages.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set as Main while the fields are initialised, before viewModel below is constructed; the
     * model's work is queued on this scheduler instead of running at once.
     */
    private val dispatcher = StandardTestDispatcher().also { Dispatchers.setMain(it) }

    /**
     * deviceId is the part of eid before ':' and uid the part after; for example, "cloud-2:5"
     * gives device cloud-2 and uid 5.
     */
    private fun cover(eid: String, name: String, cloudId: String? = null) = Entity(
        eid = eid, deviceId = eid.substringBefore(':'), type = EntityType.COVER, deviceClass = DeviceClass.SHADE,
        name = name, cloudId = cloudId, uid = eid.substringAfter(':'), cover = CoverState(CoverMovement.STOPPED, 0),
    )

    /** Entity lists each id answers; any other id is unreachable. */
    private val answers = mapOf(
        "lan-1" to listOf(cover("lan-1:1", "Shade")),
        "cloud-2" to listOf(cover("cloud-2:5", "Terrace roof", cloudId = "ent-5")),
        "cloud-3" to listOf(cover("cloud-3:1", "Barn shade", cloudId = "ent-9")),
    )
    /**
     * Entities passed to sendCommand, in call order.
     */
    private val sent = mutableListOf<Entity>()
    /**
     * Counts accountDevices calls; a new cloud link is expected to cause exactly one more.
     */
    private var accountReads = 0
    /**
     * extraBufferCapacity 1 lets the test's tryEmit hand one outcome to the collector without
     * suspending.
     */
    private val outcomes = MutableSharedFlow<CommandOutcome>(extraBufferCapacity = 1)
    /**
     * Link statuses keyed by saved controller id; a test assigns value to push a change.
     */
    private val links = MutableStateFlow(emptyMap<String, CloudLinkStatus>())

    /**
     * Saved controllers are lan-1 (no cloud id) and lan-2 (linked to cloud-2); the account holds
     * cloud-2 and an offline cloud-3. listDeviceEntities answers by its first argument, so a read
     * of lan-2 fails while a read of cloud-2 succeeds. That is how the terrace card ends up on the
     * cloud path.
     */
    private val viewModel = ControlViewModel(
        context,
        fakeOf(
            "getDevices" to { _ ->
                flowOf(listOf(
                    LocalDevice("lan-1", "Garden", host = "garden.local"),
                    LocalDevice("lan-2", "Terrace", host = "terrace.local", cloudId = "cloud-2"),
                ))
            },
        ),
        fakeOf(
            "listDeviceEntities" to { args ->
                answers[args[0]]?.let { DataResult.Success(it) } ?: DataResult.Failure(PergolaError.Unreachable())
            },
            "deviceSignal" to { _ -> DataResult.Success(WifiSignal(up = true, rssi = -70)) },
            "commandOutcomes" to { _ -> outcomes },
            "sendCommand" to { args ->
                sent += args[0] as Entity
                // Every send is accepted; the assertions check only the deviceId and cloudId of
                // the entity that was sent.
                DataResult.Success(CommandAck(accepted = true, via = TransportMode.CLOUD))
            },
        ),
        fakeOf(
            "getDiscovered" to { _ -> flowOf(emptyList<DiscoveredController>()) },
            "start" to { _ -> Unit },
            "stop" to { _ -> Unit },
        ),
        fakeOf("getPositionSliderKeys" to { _ -> flowOf(setOf("lan-1:1")) }),
        fakeOf("getStatus" to { _ -> links }, "autoLink" to { _ -> Unit }),
        fakeOf(
            "getAuthState" to { _ -> flowOf(AuthState.SignedIn(UserProfile("u1", "ana@example.com", UserRole.MEMBER))) },
            "getSignedOutInfo" to { _ -> flowOf(SignedOutInfo(lastEmail = "old@example.com", sessionEnded = true)) },
        ),
        fakeOf(
            "accountDevices" to { _ ->
                accountReads++
                DataResult.Success(listOf(
                    Device("cloud-2", "site", "m", "1.0", online = true, name = "Terrace"),
                    Device("cloud-3", "site", "m", "1.0", online = false, name = "Barn"),
                ))
            },
        ),
        fakeOf("check" to { _ -> null }),
    )

    /**
     * Read afresh on each access, so assertions see the latest state.
     */
    private val state get() = viewModel.state.value

    /**
     * Runs everything due within 6 000 ms of virtual time, including delayed work; tests call it
     * after each change before asserting.
     */
    private fun settle() = dispatcher.scheduler.advanceTimeBy(6_000)

    @After
    fun tearDown() {
        // The scope is cancelled so the model's collectors stop before Main is reset for the next
        // test.
        viewModel.viewModelScope.cancel()
        Dispatchers.resetMain()
    }

    @Test
    fun cardsMergeSavedAndAccountControllersAndReadEachOverItsPath() {
        // Nothing has run before this point, so loaded only turns true after settle.
        settle()
        assertEquals(true, state.loaded)
        // The saved controllers come first in their order, then account-only ones; cloud-2 has no
        // card of its own because lan-2 carries its link.
        assertEquals(listOf("lan-1", "lan-2", "cloud-3"), state.devices.map { it.device.id })
        val (garden, terrace, barn) = state.devices
        // A saved controller without a cloud link is read over the LAN.
        assertEquals(Triple(ControllerPath.LAN, true, null), Triple(garden.path, garden.reachable, garden.cloudId))
        // A linked one whose LAN read fails falls back to the cloud, its entities keyed by the card.
        assertEquals(Triple(ControllerPath.CLOUD, true, "cloud-2"), Triple(terrace.path, terrace.reachable, terrace.cloudId))
        // The entity was fetched as cloud-2:5 but is keyed by the card, so its eid becomes
        // lan-2:5.
        assertEquals(listOf("lan-2:5"), terrace.entities.map { it.eid })
        // An account-only controller is a cloud-only card, unreachable while the cloud says offline.
        assertEquals(Triple(ControllerPath.CLOUD, false, true), Triple(barn.path, barn.reachable, barn.cloudOnly))
        // Passed through from the getPositionSliderKeys fake.
        assertEquals(setOf("lan-1:1"), state.sliderKeys)
        // The fake reports RSSI -70; SignalStateTest puts -67 at three bars and -75 at two, and
        // -70 gives two here.
        assertEquals(2, state.signal.bars)

        // A command on the cloud path goes to the controller's cloud id; an offline cloud card refuses it.
        viewModel.stop(terrace.entities.single())
        // Barn is an offline cloud-only card, so open is refused with a message and never reaches
        // sendCommand.
        viewModel.open(barn.entities.single())
        settle()
        // Only the terrace stop was sent, with its device id replaced by the cloud id cloud-2 and
        // the entity's own cloud id ent-5.
        assertEquals(listOf("cloud-2" to "ent-5"), sent.map { it.deviceId to it.cloudId })
        // The message comes from the refused open on barn.
        assertEquals(context.getString(R.string.controller_offline_cloud), state.message)
    }

    @Test
    fun accountLinksAndOutcomesReachTheState() {
        settle()
        // Combines the signed-in profile with the signed-out info flow; staff is false for the
        // MEMBER role.
        assertEquals(AccountUi(signedIn = true, email = "ana@example.com", staff = false,
            lastEmail = "old@example.com", sessionEnded = true), state.account)
        // A snapshot taken before the link change, to measure the extra account read.
        val reads = accountReads

        val linked = CloudLinkStatus(result = CloudLinkResult.Linked(siteId = null, newlyLinked = true))
        // The change reaches the state only after the next settle.
        links.value = mapOf("lan-1" to linked)
        settle()
        assertEquals(mapOf("lan-1" to linked), state.cloudLinks)
        assertEquals(context.getString(R.string.link_linked), state.message)
        // The newly linked controller triggers exactly one more accountDevices read.
        assertEquals(reads + 1, accountReads)

        // lan-1:1 is the entity named Shade, so the failure message is expected to name it.
        outcomes.tryEmit(CommandOutcome("c1", "lan-1:1", CommandProgress.FAILED))
        settle()
        assertEquals(context.getString(R.string.error_cmd_failed, "Shade"), state.message)
    }
}
