package si.caldetec.pergola.transport

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.LanEndpoint
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.transport.di.TransportProvides
import si.caldetec.pergola.transport.lan.LanCookieJar
import si.caldetec.pergola.transport.lan.LanRegistry

/** The controller session rules: login on demand, the sid cookie, one re-login on 401. */
class LanEntityTransportTest {
    private val server = MockWebServer()
    private val registry = LanRegistry()
    private lateinit var transport: LanEntityTransport

    // The controller's side: one password, one live session id.
    private var password = "secret"
    private var sid = "s1"
    private val requests = mutableListOf<String>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                requests += "${request.method} $path"
                if (path == "/api/login") {
                    return if (request.body.readUtf8() == "pw=$password") MockResponse().addHeader("Set-Cookie", "sid=$sid; Path=/")
                    else MockResponse().setResponseCode(401)
                }
                if (request.getHeader("Cookie") != "sid=$sid") return MockResponse().setResponseCode(401)
                return when (path.substringBefore('?')) {
                    "/api/state" -> MockResponse().setBody(
                        """{"endpoints":[{"uid":2,"type":"roof","name":"Roof","pos":30}],"cloud":{"did":"cloud-1"}}""",
                    )
                    "/config" -> MockResponse().setResponseCode(302).addHeader("Location", "/")
                    else -> MockResponse()
                }
            }
        }
        server.start()
        val jar = LanCookieJar()
        transport = LanEntityTransport(
            TransportProvides.provideLanApi(TransportProvides.provideLanRetrofit(TransportProvides.provideLanOkHttp(jar), defaultJson)),
            TransportProvides.provideLanConfigApi(
                TransportProvides.provideLanConfigRetrofit(TransportProvides.provideLanConfigOkHttp(jar), defaultJson),
            ),
            registry,
            jar,
        )
        registry.onManual("c1", LanEndpoint(server.url("/").toString().trimEnd('/'), false), password)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun logsInOnceThenReusesTheSessionForReadsCommandsAndConfig() = runBlocking {
        val entities = (transport.listEntities("c1") as DataResult.Success).data
        assertEquals(listOf("c1:2"), entities.map { it.eid })
        // A good read marks the controller reachable, so mutating calls may use it.
        val roof = entities.single()
        assertTrue(transport.sendCommand(roof, Command.SetPosition(40)) is DataResult.Success)
        // The config portal answers with a redirect, which counts as saved.
        assertTrue(transport.saveMqtt("c1", "broker", 1883, "u", "") is DataResult.Success)
        assertEquals(
            listOf("POST /api/login", "GET /api/state", "GET /cmd?u=2&a=pos&p=40", "POST /config"),
            requests,
        )
        assertEquals("cloud-1", registry.targets.value["c1"]?.reportedCloudId)
    }

    @Test
    fun anExpiredSessionLogsInAgainOnce() = runBlocking {
        transport.listEntities("c1")
        sid = "s2"
        requests.clear()
        assertTrue(transport.listEntities("c1") is DataResult.Success)
        assertEquals(listOf("GET /api/state", "POST /api/login", "GET /api/state"), requests)
    }

    @Test
    fun aWrongPasswordStopsAfterOneRetry() = runBlocking {
        password = "other"
        val result = transport.listEntities("c1")
        assertEquals(PergolaError.Unauthorized, (result as DataResult.Failure).error)
        assertEquals(2, requests.count { it == "POST /api/login" })
        // Nothing was reached, so the controller is not marked fresh for commands.
        assertEquals(null, registry.target("c1"))
    }
}
