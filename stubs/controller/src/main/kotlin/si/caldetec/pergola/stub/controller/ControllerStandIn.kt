package si.caldetec.pergola.stub.controller

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the pergola controller (the device), written from the app's callers in
 * transport/lan/LanApi.kt, LanConfigApi.kt, transport/\*Request.kt and provisioning/. Endpoints,
 * sessions, Wi-Fi, MQTT and cloud identity live in memory, seeded from seed.json beside this class.
 *
 * Two loopback HTTP servers (the LAN side on 127.0.0.1 unless given another loopback host, such as 127.0.0.2):
 *
 * **LAN side** (up while the controller is on Wi-Fi), the protocol the app's LanApi speaks:
 * `POST /api/login` (form `pw`; sets the `sid` cookie, a wrong password is a bare 401; every other
 * path wants that cookie), `GET /api/state`, `GET /cmd?u=&a=&p=` (covers travel over their
 * `up_s`/`dn_s` times, lights switch and dim), `GET /api/health` (the pairing run's phases:
 * 1 code/key, 3 gap, 2 stop, 3 gap, 2 stop again), `POST /api/device/add|edit|del`,
 * `POST /api/cloud` (form `did`, `dpw`; the state then reports the cloud link), `POST /config`
 * (MQTT form `mhost`/`mport`/`muser`/`mpass` or Wi-Fi form `wssid`/`wpass`), `POST /reprovision`.
 *
 * **Provisioning side**: what the controller offers over Bluetooth before it has Wi-Fi, carried
 * over loopback HTTP for the com.espressif.provisioning replacement in stubs/espressif:
 * - `GET /prov/advert` → `{"name":"MP-Pergola-XXXX","address":"<BLE address>","service_uuid":"…"}`,
 *   404 while on Wi-Fi (it advertises only without Wi-Fi);
 * - `POST /prov/connect {"address"}` → `{"name"}`, 404 for another address or when not advertising;
 * - `POST /prov/session {"pop"}` → `{"session":"<token>"}`; a wrong proof of possession is a 401
 *   `{"error":"bad_pop"}`, no connection a 409. The calls below carry `X-Session: <token>` (else 401):
 * - `POST /prov/scan` → `{"networks":[{"ssid","rssi","auth"}]}` (auth 0 = open, 3 = WPA2-PSK);
 * - `POST /prov/wifi {"ssid","passphrase"}` → `{"state":"connected"}` or `{"state":"failed",
 *   "reason":"network_not_found"|"auth_failed"}`; once connected the LAN side is up;
 * - `POST /prov/custom/<endpoint>` with raw bytes: `pergola-info` answers `{"device_id","ip"
 *   (its LAN address on this machine, host:port),"token" (the LAN password),"hw","fw","cloud","hold"}`,
 *   `pergola-cloud` takes `did=<id>\ndpw=<password>` and answers `{"ok":true}`;
 * - `POST /prov/disconnect`.
 */
class ControllerStandIn(seed: JsonObject = defaultSeed(), joined: String? = seed.str("joined")) : Closeable {

    private class Endpoint(val uid: Int, val type: String, var name: String, var id: String) {
        var grp: Int? = null
        var upS = 20
        var dnS = 20
        var pos = 0.0
        var target = 0.0
        var on = false
        var level = 100.0
        var dimming = 0
        val dir get() = if (target > pos) 1 else if (target < pos) -1 else 0
    }

    val deviceId = seed.str("device_id")!!
    val bleName = seed.str("ble_name")!!
    val name = seed.str("name") ?: bleName
    val password = seed.str("password") ?: "pergola-admin"
    private val fw = seed.str("fw") ?: "0.5.40"
    private val pop = seed.str("pop") ?: "mppergola"
    private val networks = (seed["networks"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
    private val bleAddress = "24:0A:C4:" + deviceId.uppercase().padStart(6, '0').chunked(2).joinToString(":")
    private val serviceUuid = UUID.nameUUIDFromBytes("pergola-provisioning".toByteArray()).toString()

    private val lock = Any()
    /** Held so its level stays: MockWebServer logs every request otherwise. */
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val endpoints = mutableListOf<Endpoint>()
    private val sids = mutableSetOf<String>()
    private val prov = MockWebServer()
    private var lan: MockWebServer? = null
    private var lanHost = "127.0.0.1"
    private var lanPort = 0
    private var ssid: String? = joined
    private var mqtt = Triple("", 1883, "")
    private var cloudDid = ""
    private var cloudAt = 0L
    private var pairAt = 0L
    private var bleConnected = false
    private var session: String? = null
    private var movedAt = now()
    private val startedAt = now()

    init {
        (seed["endpoints"] as? JsonArray)?.forEach { e ->
            val o = e.jsonObject
            add(o.str("type")!!, o.str("name") ?: o.str("type")!!, o.str("id")).apply {
                grp = o.int("grp")
                o.int("up_s")?.let { upS = it }
                o.int("dn_s")?.let { dnS = it }
            }
        }
    }

    /** The LAN side's base URL (`http://HOST:PORT`), null while the controller has no Wi-Fi. */
    val lanUrl: String? get() = synchronized(lock) { lan?.let { "http://$lanHost:$lanPort" } }

    /** The provisioning side's base URL, for the com.espressif.provisioning replacement. */
    val provisioningUrl: String get() = "http://127.0.0.1:${prov.port}"

    /**
     * Starts the provisioning side on [provisioningPort] and, when on Wi-Fi, the LAN side on [lanHost] and [lanPort]
     * (0 = free).
     */
    fun start(lanPort: Int = 0, provisioningPort: Int = 0, lanHost: String = "127.0.0.1"): ControllerStandIn {
        prov.dispatcher = dispatcher { provHandle(it) }
        prov.start(InetAddress.getByName("127.0.0.1"), provisioningPort)
        synchronized(lock) {
            this.lanHost = lanHost
            this.lanPort = lanPort
            ssid?.let { join(it) }
        }
        return this
    }

    override fun close() {
        prov.shutdown()
        synchronized(lock) { lan.also { lan = null } }?.shutdown()
    }

    // ── LAN side ─────────────────────────────────────────────────────────────────────────────

    private fun lanHandle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
        val form = form(r.body.readUtf8())
        val route = "${r.method} ${url.encodedPath}"
        if (route == "POST /api/login") {
            if (form["pw"] != password) return MockResponse().setResponseCode(401)
            val sid = token()
            sids += sid
            return MockResponse().addHeader("Set-Cookie", "sid=$sid; Path=/; HttpOnly")
        }
        val cookie = r.getHeader("Cookie").orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("sid=") }
        if (cookie?.removePrefix("sid=") !in sids) return MockResponse().setResponseCode(401)
        return when (route) {
            "GET /api/state" -> json(200, state())
            "GET /api/health" -> json(200, obj("fw" to fw, "pair" to obj("active" to (pairPhase() != 0), "phase" to pairPhase())))
            "GET /cmd" -> command(url.queryParameter("u"), url.queryParameter("a"), url.queryParameter("p"))
            "POST /api/device/add" -> addDevice(form)
            "POST /api/device/edit" -> {
                val e = endpoints.firstOrNull { it.uid.toString() == form["u"] } ?: return json(404, obj("ok" to false))
                form["name"]?.let { e.name = it }
                form["id"]?.let { e.id = it }
                form["grp"]?.let { e.grp = it.toIntOrNull() }
                form["up_s"]?.toIntOrNull()?.let { e.upS = it }
                form["dn_s"]?.toIntOrNull()?.let { e.dnS = it }
                json(200, obj("ok" to true))
            }
            "POST /api/device/del" ->
                if (endpoints.removeIf { it.uid.toString() == form["u"] }) json(200, obj("ok" to true)) else json(404, obj("ok" to false))
            "POST /api/cloud" -> json(200, obj("ok" to setCloud(form["did"], form["dpw"])))
            "POST /config" -> when {
                form["mhost"] != null -> {
                    mqtt = Triple(form["mhost"]!!, form["mport"]?.toIntOrNull() ?: 1883, form["muser"].orEmpty())
                    redirect()
                }
                form["wssid"] != null -> {
                    // A network it cannot join sends it back to setup mode, as after /reprovision.
                    if (joinResult(form["wssid"]!!, form["wpass"].orEmpty()) == null) ssid = form["wssid"] else leave()
                    redirect()
                }
                else -> MockResponse().setResponseCode(400)
            }
            "POST /reprovision" -> { leave(); redirect() }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun command(u: String?, a: String?, p: String?): MockResponse {
        val e = endpoints.firstOrNull { it.uid.toString() == u } ?: return MockResponse().setResponseCode(404)
        val light = e.type == "led"
        when {
            a == "pair" -> pairAt = now()
            !light && a == "up" -> e.target = 100.0
            !light && a == "down" -> e.target = 0.0
            !light && a == "stop" -> e.target = e.pos
            !light && a == "pos" -> e.target = (p?.toIntOrNull() ?: return MockResponse().setResponseCode(400)).coerceIn(0, 100).toDouble()
            light && (a == "on" || a == "off") -> { e.on = a == "on"; e.dimming = 0 }
            light && (a == "dimup" || a == "dimdown") -> { e.on = true; e.level = (e.level + if (a == "dimup") 10 else -10).coerceIn(1.0, 100.0) }
            light && a == "dimstart" -> { e.on = true; e.dimming = if (e.level >= 100) -1 else 1 }
            light && a == "dimstop" -> e.dimming = 0
            else -> return MockResponse().setResponseCode(400)
        }
        return MockResponse()
    }

    private fun addDevice(form: Map<String, String>): MockResponse {
        val type = form["type"].orEmpty()
        if (type !in setOf("roof", "shade", "led")) return json(200, obj("ok" to false, "err" to "unknown type"))
        val withLed = type == "roof" && form["led"] != "0"
        if (endpoints.size + (if (withLed) 2 else 1) > MAX_ENDPOINTS) return json(200, obj("ok" to false, "err" to "full"))
        val e = add(type, form["name"]?.takeIf { it.isNotBlank() } ?: type, form["id"]).apply { grp = form["grp"]?.toIntOrNull() }
        val led = if (withLed) add("led", "${e.name} LED", null) else null
        return json(200, obj("ok" to true, "i" to endpoints.indexOf(e), "uid" to e.uid, "id" to e.id, "led_uid" to (led?.uid ?: -1)))
    }

    private fun state() = obj(
        "dev" to obj(
            "name" to name, "fw" to fw, "build" to "stand-in", "ip" to lanHost, "uptime" to (now() - startedAt) / 1000,
            "heap" to 120_000, "selftest" to true, "roof_selftest" to true, "tx_mode" to "rf", "default_pw" to (password == "pergola-admin"),
        ),
        "wifi" to obj("up" to (ssid != null), "rssi" to (network(ssid)?.int("rssi") ?: 0), "ssid" to ssid.orEmpty(), "ap_ssid" to bleName),
        "mqtt" to obj("host" to mqtt.first, "port" to mqtt.second, "user" to mqtt.third, "on" to mqtt.first.isNotBlank()),
        "cloud" to obj(
            "enabled" to true, "provisioned" to cloudDid.isNotEmpty(), "connected" to cloudConnected(),
            "claimed" to cloudDid.isNotEmpty(), "bootstrapped" to cloudDid.isNotEmpty(), "did" to cloudDid,
        ),
        "endpoints" to JsonArray(endpoints.map { e ->
            obj(
                "uid" to e.uid, "type" to e.type, "name" to e.name, "dir" to e.dir, "pos" to e.pos.roundToInt(), "led_on" to e.on,
                "level" to e.level.roundToInt(), "id" to e.id, "grp" to e.grp, "up_s" to e.upS.takeIf { e.type != "led" },
                "dn_s" to e.dnS.takeIf { e.type != "led" },
            )
        }),
        "max_ep" to MAX_ENDPOINTS,
    )

    // ── provisioning side ────────────────────────────────────────────────────────────────────

    private fun provHandle(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath.orEmpty()
        val bytes = r.body.readByteArray()
        val body = runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        val advertising = ssid == null
        when (path) {
            "/prov/advert" -> return if (advertising) json(200, obj("name" to bleName, "address" to bleAddress, "service_uuid" to serviceUuid))
            else json(404, obj("error" to "not_advertising"))
            "/prov/connect" -> {
                if (!advertising || body.str("address") != bleAddress) return json(404, obj("error" to "no_such_device"))
                bleConnected = true
                session = null
                return json(200, obj("name" to bleName))
            }
            "/prov/session" -> {
                if (!bleConnected) return json(409, obj("error" to "not_connected"))
                if (body.str("pop") != pop) return json(401, obj("error" to "bad_pop"))
                return json(200, obj("session" to token().also { session = it }))
            }
            "/prov/disconnect" -> { bleConnected = false; session = null; return json(200, obj("ok" to true)) }
        }
        if (!bleConnected || session == null || r.getHeader("X-Session") != session) return json(401, obj("error" to "no_session"))
        return when (path) {
            "/prov/scan" -> json(200, obj("networks" to JsonArray(networks.map {
                obj("ssid" to it.str("ssid"), "rssi" to it.int("rssi"), "auth" to if (it.str("password").isNullOrEmpty()) 0 else 3)
            })))
            "/prov/wifi" -> {
                val wanted = body.str("ssid").orEmpty()
                val reason = joinResult(wanted, body.str("passphrase").orEmpty())
                if (reason == null) join(wanted)
                json(200, obj("state" to if (reason == null) "connected" else "failed", "reason" to reason))
            }
            "/prov/custom/pergola-info" -> MockResponse().setBody(obj(
                "device_id" to deviceId, "ip" to if (lan != null) "$lanHost:$lanPort" else "", "token" to password,
                "hw" to bleName, "fw" to fw, "cloud" to true, "hold" to true,
            ).toString())
            "/prov/custom/pergola-cloud" -> {
                val kv = String(bytes).lines().associate { it.substringBefore('=') to it.substringAfter('=', "") }
                MockResponse().setBody(obj("ok" to setCloud(kv["did"], kv["dpw"])).toString())
            }
            else -> json(404, obj("error" to "no_such_endpoint"))
        }
    }

    // ── Wi-Fi, cloud, time ───────────────────────────────────────────────────────────────────

    /** Null when [wanted] can be joined with [passphrase], else the failure reason. */
    private fun joinResult(wanted: String, passphrase: String): String? {
        val net = network(wanted) ?: return "network_not_found"
        return if (net.str("password").orEmpty() == passphrase) null else "auth_failed"
    }

    private fun network(ssid: String?) = networks.firstOrNull { it.str("ssid") == ssid }

    /** Joins Wi-Fi: the LAN side comes up (on the port it had before, if any). */
    private fun join(wanted: String) {
        ssid = wanted
        if (lan != null) return
        // A port asked for by number is bound reusing the address, and so are the connections it accepts: on a free
        // port picked by the server, those connections' closes would hold the port for a minute after it leaves Wi-Fi.
        if (lanPort == 0) lanPort = ServerSocket(0, 1, InetAddress.getByName(lanHost)).use { it.localPort }
        lan = MockWebServer().apply {
            dispatcher = dispatcher { lanHandle(it) }
            start(InetAddress.getByName(lanHost), lanPort)
            lanPort = port
        }
    }

    /** Leaves Wi-Fi for setup mode: sessions end, the LAN side goes down once this answer is out. */
    private fun leave() {
        ssid = null
        sids.clear()
        val server = lan ?: return
        lan = null
        thread(isDaemon = true) { Thread.sleep(300); server.shutdown() }
    }

    private fun setCloud(did: String?, dpw: String?): Boolean {
        if (did.isNullOrBlank() || dpw.isNullOrBlank()) return false
        cloudDid = did
        cloudAt = now()
        return true
    }

    private fun cloudConnected() = cloudDid.isNotEmpty() && ssid != null && now() - cloudAt >= CLOUD_CONNECT_MS

    /** The pairing run's phase now: 1 code/key, 3 gap, 2 stop, 3 gap, 2 stop again, then 0. */
    private fun pairPhase(): Int {
        val t = now() - pairAt
        return PAIR_PHASES.firstOrNull { t < it.first }?.second ?: 0
    }

    /** Brings moving covers and dimming lights up to now. */
    private fun advance() {
        val t = now()
        val dt = t - movedAt
        movedAt = t
        endpoints.forEach { e ->
            if (e.dir != 0) {
                val step = 100.0 * dt / 1000 / (if (e.dir > 0) e.upS else e.dnS).coerceAtLeast(1)
                e.pos = if (abs(e.target - e.pos) <= step) e.target else e.pos + e.dir * step
            }
            if (e.dimming != 0) e.level = (e.level + e.dimming * dt / 100.0).coerceIn(1.0, 100.0)
        }
    }

    private fun add(type: String, name: String, id: String?) =
        Endpoint((endpoints.maxOfOrNull { it.uid } ?: 0) + 1, type, name, id?.takeIf { it.isNotBlank() } ?: token().take(6).uppercase())
            .also { endpoints += it }

    private fun dispatcher(handle: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = synchronized(lock) { advance(); handle(request) }
    }

    companion object {
        private const val MAX_ENDPOINTS = 16
        private const val CLOUD_CONNECT_MS = 2_000L
        private val PAIR_PHASES = listOf(6_200L to 1, 7_100L to 3, 13_300L to 2, 14_200L to 3, 20_400L to 2)

        /** The seed that ships beside this class (seed.json). */
        fun defaultSeed(): JsonObject =
            Json.parseToJsonElement(ControllerStandIn::class.java.getResource("seed.json")!!.readText()).jsonObject

        /**
         * `main [LAN_PORT | LAN_HOST:LAN_PORT] [PROV_PORT] [--fresh] [SEED.json]`: listens on 127.0.0.1, the LAN side on
         * LAN_HOST when given (0 or none = free ports), and prints both addresses. `--fresh` starts it without Wi-Fi,
         * waiting to be provisioned.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val lanHost = args.firstOrNull { it.contains(':') }?.substringBefore(':') ?: "127.0.0.1"
            val ports = args.mapNotNull { it.substringAfter(':').toIntOrNull() }
            val seed = args.firstOrNull { it.endsWith(".json") }?.let { Json.parseToJsonElement(File(it).readText()).jsonObject } ?: defaultSeed()
            val standIn = ControllerStandIn(seed, if ("--fresh" in args) null else seed.str("joined"))
                .start(ports.getOrElse(0) { 0 }, ports.getOrElse(1) { 0 }, lanHost)
            Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
            println("Controller stand-in ${standIn.deviceId} (${standIn.bleName}), LAN password ${standIn.password}")
            println("  LAN side:          ${standIn.lanUrl ?: "down until provisioned"}")
            println("  provisioning side: ${standIn.provisioningUrl}")
            Thread.currentThread().join()
        }
    }
}

private fun now() = System.currentTimeMillis()
private fun token() = UUID.randomUUID().toString().replace("-", "")
private fun redirect() = MockResponse().setResponseCode(302).setHeader("Location", "/")

private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/** A JSON object from pairs; null values are left out. */
private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
    pairs.filter { it.second != null }.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    },
)

private fun json(code: Int, body: JsonElement) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
