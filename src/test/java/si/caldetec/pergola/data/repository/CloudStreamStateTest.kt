/*
 * Feeds raw text frames through a MutableSharedFlow into an EntityTransport that parses them with
 * StreamMessageParser. It then checks what EntityRepositoryImpl makes of them, both for a site's
 * entities and for command outcomes. The repository gets a resolver that always returns that
 * transport, an auth repository that never leaves Unknown, default settings and a token provider
 * with no tokens, and it does its work in the test's backgroundScope. send emits frames and then
 * runs every task due at the current virtual time, so collectors have seen each frame before the
 * next assertion.
 */
package si.caldetec.pergola.data.repository

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandOutcome
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.EntityType
import si.caldetec.pergola.domain.model.LightState
import si.caldetec.pergola.domain.model.OperatingMode
import si.caldetec.pergola.domain.model.RgbColor
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.TransportMode
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.repository.SignedOutInfo
import si.caldetec.pergola.domain.repository.TokenProvider
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.transport.EntityTransport
import si.caldetec.pergola.domain.transport.TransportResolver
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.network.ApiConfig
import si.caldetec.pergola.network.realtime.CloudStreamClient
import si.caldetec.pergola.network.realtime.StreamMessageParser

/** Cloud stream frames, as the socket delivers them, reaching a site's entities through the repository. */
@OptIn(ExperimentalCoroutinesApi::class)
class CloudStreamStateTest {
    /**
     * The roof is endpoint 1 of device d1 and the LED endpoint 2. Frames address them as ep1 and
     * ep2 under device_id d1, as the assertions below show.
     */
    private val roof = Entity(
        "d1:1", "d1", EntityType.COVER, DeviceClass.ROOF_AWNING, "Roof", cloudId = "e1", uid = "1",
        cover = CoverState(CoverMovement.CLOSED, 0),
    )
    private val led = Entity("d1:2", "d1", EntityType.LIGHT, DeviceClass.LIGHT, "LED", cloudId = "e2", uid = "2", light = LightState(false))

    /** Text frames of the socket; the cloud transport parses them as WebSocketStream does. */
    private val frames = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /**
     * listEntities always returns both entities, and sendCommand always acks with cmd_id c1, which
     * the command frames then settle.
     */
    private val cloud = object : EntityTransport {
        override val mode = TransportMode.CLOUD
        override suspend fun listEntities(scopeId: String) = DataResult.Success(listOf(roof, led))
        // A frame may parse into several events, or into none for chatter and garbage; transform
        // emits each one in turn.
        override fun observeState(scopeId: String): Flow<StateEvent> =
            frames.transform { text -> StreamMessageParser.parse(text).forEach { emit(it) } }
        override suspend fun sendCommand(entity: Entity, command: Command) =
            DataResult.Success(CommandAck(accepted = true, cmdId = "c1", via = TransportMode.CLOUD))
    }

    /**
     * An extension on TestScope so the repository lives in this test's backgroundScope, which is
     * cancelled when the test ends.
     */
    private fun TestScope.repository(): EntityRepositoryImpl {
        val resolver = object : TransportResolver {
            override suspend fun resolve(deviceId: String) = cloud
            override suspend fun lan(deviceId: String): EntityTransport? = null
            override fun cloud() = cloud
        }
        val auth = object : AuthRepository {
            override val authState = MutableStateFlow<AuthState>(AuthState.Unknown)
            override val signedOutInfo = flowOf(SignedOutInfo())
            override fun currentProfile(): UserProfile? = null
            override suspend fun refresh() = DataResult.Success(Unit)
            override suspend fun signOut() = Unit
        }
        val settings = object : SettingsRepository {
            override val settings = flowOf(AppSettings())
            override val positionSliderKeys = flowOf(emptySet<String>())
            override suspend fun setDefaultMode(mode: OperatingMode) = Unit
            override suspend fun setPositionSlider(key: String, enabled: Boolean) = Unit
            override suspend fun setPreferLocal(enabled: Boolean) = Unit
            override suspend fun setShowTransportBadge(show: Boolean) = Unit
        }
        val tokens = object : TokenProvider {
            override suspend fun accessToken(): String? = null
            override suspend fun refreshToken(): String? = null
        }
        // The frames under test reach the repository through the transport's observeState, not
        // through this client.
        val stream = CloudStreamClient(OkHttpClient(), ApiConfig(settings), tokens)
        return EntityRepositoryImpl(resolver, stream, auth, backgroundScope)
    }

    private fun TestScope.send(vararg texts: String) {
        // tryEmit never suspends. The 16 slots of extra buffer hold a batch until runCurrent lets
        // the collectors take it.
        texts.forEach { frames.tryEmit(it) }
        runCurrent()
    }

    @Test
    fun stateAndStatusFramesUpdateTheSiteEntities() = runTest {
        val repo = repository()
        var seen = emptyList<Entity>()
        // The first list comes from listEntities, before any frame has arrived.
        backgroundScope.launch { repo.observeSiteEntities("s1").collect { seen = it } }
        runCurrent()
        assertEquals(listOf(roof, led), seen)

        // Chatter and garbage change nothing.
        send("not json", """{"type":"ping"}""", """{"type":"nope","device_id":"d1"}""")
        assertEquals(listOf(roof, led), seen)

        // A state frame with an object per endpoint: ep1 sets movement and position, ep2 sets on,
        // brightness and colour.
        send("""{"type":"state","device_id":"d1","state":{"entities":{
            "ep1":{"state":"opening","pos":40},
            "ep2":{"on":true,"brightness":70,"color":{"r":255,"g":0,"b":0}}}}}""")
        assertEquals(CoverState(CoverMovement.OPENING, 40), seen[0].cover)
        assertEquals(LightState(true, 70, color = RgbColor(255, 0, 0)), seen[1].light)

        // Plain strings: a cover movement, a light switch; unreported values are kept.
        send("""{"type":"state","device_id":"d1","state":{"entities":{"ep1":"closing","ep2":"off"}}}""")
        // Position 40 carries over from the previous frame, as do the brightness and the red
        // colour on the next line.
        assertEquals(CoverState(CoverMovement.CLOSING, 40), seen[0].cover)
        assertEquals(LightState(false, 70, color = RgbColor(255, 0, 0)), seen[1].light)

        // A status frame for d1 marks both its entities unavailable.
        send("""{"type":"status","device_id":"d1","online":false}""")
        assertFalse(seen[0].available || seen[1].available)
    }

    @Test
    fun commandFramesSettleACloudCommand() = runTest {
        val repo = repository()
        val outcomes = mutableListOf<CommandOutcome>()
        backgroundScope.launch { repo.commandOutcomes().collect { outcomes += it } }
        // A site collector is started as well; a shared flow with no subscriber and no replay
        // drops what is emitted.
        backgroundScope.launch { repo.observeSiteEntities("s1").collect {} }
        runCurrent()

        // The ack becomes an ACCEPTED outcome keyed by its cmd_id c1 and the roof's id d1:1.
        repo.sendCommand(roof, Command.Open)
        runCurrent()
        assertEquals(listOf(CommandOutcome("c1", "d1:1", CommandProgress.ACCEPTED)), outcomes)

        // An interim state leaves the command open; the applied one settles it once.
        send(
            """{"type":"command","cmd_id":"c1","device_id":"d1","state":"queued"}""",
            """{"type":"command","cmd_id":"c1","device_id":"d1","state":"applied"}""",
            """{"type":"command","cmd_id":"c1","device_id":"d1","state":"failed"}""",
        )
        // Exactly one outcome follows the first: queued adds nothing, and failed, arriving after
        // applied, adds nothing either.
        assertEquals(CommandProgress.APPLIED, outcomes.drop(1).single().progress)
    }
}
