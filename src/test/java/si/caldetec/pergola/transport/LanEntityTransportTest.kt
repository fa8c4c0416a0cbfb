/*
 * Runs LanEntityTransport against a ControllerStandIn started for each test, with Retrofit and
 * OkHttp clients built through TransportProvides. One LanCookieJar is shared by both OkHttp
 * clients and the transport, so the session cookie lives there and a test can replace it. Every
 * test first calls reach(), which enters the controller's URL and a password into the LanRegistry
 * the transport is given.
 */
package si.caldetec.pergola.transport

import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.LanEndpoint
import si.caldetec.pergola.domain.model.MqttConfig
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.stub.controller.ControllerStandIn
import si.caldetec.pergola.transport.di.TransportProvides
import si.caldetec.pergola.transport.lan.LanCookieJar
import si.caldetec.pergola.transport.lan.LanRegistry

/** The controller's LAN protocol against its stand-in: the session rules (login, one re-login on 401), commands and config. */
class LanEntityTransportTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own controller, and
     * tearDown closes it.
     */
    private val controller = ControllerStandIn(ControllerStandIn.defaultSeed(), joined = "Home").start(0, 0)
    private val id = controller.deviceId
    private val registry = LanRegistry()
    private val jar = LanCookieJar()
    private val transport = LanEntityTransport(
        TransportProvides.provideLanApi(TransportProvides.provideLanRetrofit(TransportProvides.provideLanOkHttp(jar), defaultJson)),
        TransportProvides.provideLanConfigApi(TransportProvides.provideLanConfigRetrofit(TransportProvides.provideLanConfigOkHttp(jar), defaultJson)),
        registry,
        jar,
    )

    /**
     * Registers a plain http endpoint (second argument false). The password defaults to the
     * controller's own; aWrongPasswordStopsAfterOneRetry passes a different one.
     */
    private fun reach(password: String = controller.password) = registry.onManual(id, LanEndpoint(controller.lanUrl!!, false), password)

    private suspend fun entities(): List<Entity> = (transport.listEntities(id) as DataResult.Success).data

    @After
    fun tearDown() = controller.close()

    @Test
    fun commandsEndpointsAndMqttReachTheController() = runBlocking {
        reach()
        assertEquals(listOf("Roof", "Roof light", "Shade"), entities().map { it.name })
        val light = entities().single { it.isLight }
        assertTrue(transport.sendCommand(light, Command.SetLight(on = true)) is DataResult.Success)
        assertEquals(true, entities().single { it.isLight }.light?.on)

        // The controller held uids 1, 2 and 3 before this. After the add and the delete of uid 4,
        // the list still shows 5, so the add made two endpoints and deleting one left the other.
        val added = transport.addEndpoint(id, "roof", "Terrace", "ABC123", "2", withLed = true, ofUid = null)
        assertEquals(DataResult.Success(AddedEndpoint(3, "4", "ABC123", "5")), added)
        // group is passed as the string "3" and read back as the number 3; upS comes back as
        // travelUpS.
        assertTrue(transport.editDevice(id, "4", DeviceEdit(name = "Terrace roof", group = "3", upS = 25)) is DataResult.Success)
        val terrace = entities().single { it.uid == "4" }
        assertEquals(listOf("Terrace roof", 3, 25), listOf(terrace.name, terrace.group, terrace.travelUpS))
        assertTrue(transport.deleteDevice(id, "4") is DataResult.Success)
        assertEquals(listOf("1", "2", "3", "5"), entities().map { it.uid })

        // The config portal answers with a redirect, which counts as saved.
        assertTrue(transport.saveMqtt(id, "broker.lan", 1884, "pergola", "secret") is DataResult.Success)
        // The password "secret" is not read back; the fourth MqttConfig field is true in its
        // place.
        assertEquals(MqttConfig("broker.lan", 1884, "pergola", true), (transport.controllerInfo(id) as DataResult.Success).data.mqtt)
        // The cloud identity pushed over the LAN is what the next poll reports back.
        assertTrue(transport.pushCloudIdentity(id, "cloud-1", "pw") is DataResult.Success)
        entities()
        assertEquals("cloud-1", registry.targets.value[id]?.reportedCloudId)
    }

    @Test
    fun anExpiredSessionLogsInAgainOnce() = runBlocking {
        reach()
        // The jar holds a sid the controller no longer knows (it restarted, or the session expired).
        val url = controller.lanUrl!!.toHttpUrl()
        // Planted before any request, so the first listEntities sends this sid and is refused. It
        // then logs in once with the registry's password and returns all three entities.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "sid=expired")!!))
        assertEquals(3, entities().size)
    }

    @Test
    fun aWrongPasswordStopsAfterOneRetry() = runBlocking {
        reach(password = "other")
        // The re-login fails with this password too, and the call ends with Unauthorized instead
        // of trying again.
        assertEquals(DataResult.Failure(PergolaError.Unauthorized), transport.listEntities(id))
        // Nothing was reached, so the controller is not marked fresh for commands.
        assertNull(registry.target(id))
    }
}
