package si.caldetec.pergola.stub.cloud

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the cloud backend (the server that commands the controllers), written from the
 * app's callers in network/AuthApi.kt, network/CloudApi.kt and network/realtime/. It is not a
 * rebuild: accounts, sites, devices, entities, commands and firmware updates live in memory,
 * seeded from one small JSON file (seed.json beside this class by default), and every answer
 * follows from what was sent before.
 *
 * - `v1/auth/`: register, resend-verification, login, refresh, forgot-password. Access tokens are
 *   unsigned JWTs (`sub`, `email`, `roles[]`, `exp`); refresh tokens rotate on use. A wrong
 *   password is a 401 `{"error":"invalid_credentials"}`; an unknown refresh token a 401 with a
 *   `detail`, which the app reads as a refused session.
 * - `v1/sites`, `v1/devices` (list, by site, claim, self-enroll, patch, retire, delete, manage),
 *   entities, `v1/entities/{id}/command` and `v1/commands/{id}`, firmware check/update,
 *   `v1/app/latest`. Staff roles see every site; other accounts only the sites they are members of.
 * - `v1/stream?token=`: a websocket (a bad token is refused with 401) pushing `status`, `state`
 *   and `command` messages as commands move covers, switch lights and run firmware updates.
 *
 * Mutating requests must carry the `X-Pergola-Request` header, as the app's AuthApi sends it.
 */
class CloudStandIn(seed: JsonObject = defaultSeed()) : Closeable {

    private class Account(val id: String, val email: String, val password: String, val roles: List<String>) {
        val staff get() = roles.any { it in STAFF_ROLES }
    }

    private class Site(val id: String, val name: String, val timezone: String, val members: MutableSet<String>)

    private class Ota(val version: String, val startedAt: Long)

    private class Device(
        val id: String, var siteId: String?, var name: String, val serial: String, val model: String, var fw: String,
    ) {
        var status = "active"
        var online = true
        var lastSeen: Instant = Instant.now()
        var mqttPassword: String? = null
        var ota: Ota? = null
        var otaDone: String? = null
        var retiredAt = 0L
        var pair: Pair<Int, Long>? = null // uid and start of the pairing run
        val entities = mutableListOf<Ent>()
    }

    private class Ent(val id: String, val uid: Int, val kind: String, var name: String) {
        var rfAddress: String? = null
        var grp: Int? = null
        var upS = 20
        var dnS = 20
        var pos = 0.0
        var target = 0.0
        var on = false
        var brightness = 100
        var color: Triple<Int, Int, Int>? = null
        var dimming = 0
        val light get() = kind == "led"
        val dir get() = if (target > pos) 1 else if (target < pos) -1 else 0
    }

    private class Cmd(
        val id: String, val device: Device, val entity: Ent?, val action: String, val args: JsonObject, val at: Long,
    ) {
        var state = "queued"
        var detail: JsonObject? = null
    }

    private val lock = Any()
    /** Held so its level stays: MockWebServer logs every request otherwise. */
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val server = MockWebServer()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
    private val ttlSec = seed["token_ttl_sec"]?.jsonPrimitive?.longOrNull ?: 900L
    private val accounts = mutableListOf<Account>()
    private val sites = mutableListOf<Site>()
    private val devices = mutableListOf<Device>()
    private val claimCodes = seed.list("claim_codes").associateBy { it.str("code").orEmpty() }
    private val usedCodes = mutableSetOf<String>()
    private val firmware = seed.list("firmware")
    private val app = seed["app"]?.jsonObject ?: JsonObject(emptyMap())
    private val accessTokens = mutableMapOf<String, Pair<Account, Long>>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val commands = LinkedHashMap<String, Cmd>()
    private val streams = mutableMapOf<WebSocket, Account>()

    init {
        seed.list("accounts").forEach {
            accounts += Account(newId(), it.str("email")!!.lowercase(), it.str("password")!!, it.strings("roles"))
        }
        seed.list("sites").forEach { s ->
            val members = s.strings("members").mapNotNull { e -> accounts.firstOrNull { it.email == e }?.id }
            val site = Site(s.str("id") ?: newId(), s.str("name")!!, s.str("timezone") ?: "UTC", members.toMutableSet())
            sites += site
            s.list("devices").forEach { devices += deviceFrom(it, site.id) }
        }
    }

    /** Base URL, e.g. `http://127.0.0.1:41234/`, once [start]ed. */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    /** Listens on loopback [port] (0 = a free one). */
    fun start(port: Int = 0): CloudStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        ticker.scheduleAtFixedRate({ synchronized(lock) { runCatching { tick() } } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        return this
    }

    override fun close() {
        ticker.shutdownNow()
        synchronized(lock) { streams.keys.toList() }.forEach { it.close(1001, "stand-in closing") }
        server.shutdown()
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(400, "bad_request")
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val body = runCatching { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        val m = r.method ?: "GET"
        if (path.firstOrNull() != "v1") return error(404, "not_found")
        if (m != "GET" && r.getHeader("X-Pergola-Request") == null) return error(400, "missing_header", "X-Pergola-Request required")
        if (path.getOrNull(1) == "auth") return auth(path.getOrNull(2), body)
        if (path == listOf("v1", "stream")) {
            val acc = account(url.queryParameter("token")) ?: return json(401, obj("detail" to "invalid or expired token"))
            return MockResponse().withWebSocketUpgrade(streamListener(acc))
        }
        val me = account(r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim())
            ?: return json(401, obj("detail" to "invalid or expired token"))
        val q = url.queryParameter("site_id")
        return when {
            m == "GET" && path == listOf("v1", "app", "latest") ->
                if (url.queryParameter("platform") == "android") json(200, app) else error(404, "not_found")
            m == "GET" && path == listOf("v1", "sites") -> json(200, JsonArray(sites.filter { me.sees(it) }.map { siteJson(it) }))
            m == "POST" && path == listOf("v1", "sites") -> createSite(me, body)
            m == "GET" && path == listOf("v1", "devices") ->
                json(200, JsonArray(devices.filter { me.sees(it) && (q == null || it.siteId == q) }.map { deviceJson(it) }))
            m == "POST" && path == listOf("v1", "devices", "claim") -> claim(me, body)
            m == "POST" && path == listOf("v1", "devices", "self-enroll") -> selfEnroll(me, body)
            path.size == 4 && path[1] == "sites" && m == "GET" -> {
                val site = sites.firstOrNull { it.id == path[2] && me.sees(it) } ?: return error(404, "not_found")
                val list = devices.filter { it.siteId == site.id }
                when (path[3]) {
                    "devices" -> json(200, JsonArray(list.map { deviceJson(it) }))
                    "entities" -> json(200, JsonArray(list.flatMap { d -> d.entities.map { entityJson(d, it) } }))
                    else -> error(404, "not_found")
                }
            }
            path.size >= 3 && path[1] == "devices" -> {
                val d = devices.firstOrNull { it.id == path[2] && me.sees(it) } ?: return error(404, "not_found")
                device(me, m, d, path.drop(3), body)
            }
            m == "POST" && path.size == 4 && path[1] == "entities" && path[3] == "command" -> {
                val pair = devices.filter { me.sees(it) }.firstNotNullOfOrNull { d -> d.entities.firstOrNull { it.id == path[2] }?.let { d to it } }
                    ?: return error(404, "not_found")
                command(pair.first, pair.second, body)
            }
            m == "GET" && path.size == 3 && path[1] == "commands" -> {
                val c = commands[path[2]]?.takeIf { me.sees(it.device) } ?: return error(404, "not_found")
                json(200, commandJson(c))
            }
            else -> error(404, "not_found")
        }
    }

    private fun auth(op: String?, body: JsonObject): MockResponse {
        val email = body.str("email")?.trim()?.lowercase()
        return when (op) {
            "login" -> {
                val acc = accounts.firstOrNull { it.email == email && it.password == body.str("password") }
                    ?: return error(401, "invalid_credentials", "invalid email or password")
                json(200, issue(acc))
            }
            "refresh" -> {
                val acc = refreshTokens.remove(body.str("refresh_token"))
                    ?: return json(401, obj("detail" to "refresh token is invalid or expired"))
                json(200, issue(acc))
            }
            "register" -> when {
                email == null || !EMAIL.matches(email) -> error(400, "invalid_email")
                (body.str("password")?.length ?: 0) < 8 -> error(400, "weak_password", "password needs 8 characters")
                accounts.any { it.email == email } -> error(409, "email_taken", "email already registered")
                else -> {
                    accounts += Account(newId(), email, body.str("password")!!, listOf("customer"))
                    json(201, obj("ok" to true, "message" to "verification email sent"))
                }
            }
            "resend-verification", "forgot-password" ->
                if (email == null || !EMAIL.matches(email)) error(400, "invalid_email")
                else json(200, obj("ok" to true, "message" to "if the account exists, an email was sent"))
            else -> error(404, "not_found")
        }
    }

    private fun createSite(me: Account, body: JsonObject): MockResponse {
        if (!me.staff) return error(403, "forbidden", "only staff create sites")
        val name = body.str("name")?.trim()
        if (name.isNullOrEmpty()) return error(400, "invalid_name")
        val site = Site(newId(), name, body.str("timezone") ?: "UTC", mutableSetOf(me.id))
        sites += site
        return json(201, siteJson(site))
    }

    private fun claim(me: Account, body: JsonObject): MockResponse {
        if (!me.staff) return error(403, "forbidden", "only staff claim controllers")
        val site = sites.firstOrNull { it.id == body.str("site_id") && me.sees(it) } ?: return error(404, "unknown_site")
        val code = body.str("claim_code")?.trim().orEmpty()
        val spec = claimCodes[code] ?: return error(404, "bad_code", "unknown claim code")
        if (!usedCodes.add(code)) return error(409, "already_claimed", "this controller is already claimed")
        val d = deviceFrom(spec, site.id)
        devices += d
        push(d, status(d))
        return json(200, obj("device_id" to d.id, "status" to d.status, "site_id" to site.id))
    }

    /** Links a controller by its hardware id into one of the caller's sites (made when missing). */
    private fun selfEnroll(me: Account, body: JsonObject): MockResponse {
        val serial = body.str("serial")?.trim()
        if (serial.isNullOrEmpty()) return error(400, "invalid_serial")
        val siteName = body.str("site_name")
        val site = sites.firstOrNull { me.id in it.members && (siteName == null || it.name == siteName) }
            ?: Site(newId(), siteName ?: "Home", body.str("timezone") ?: "UTC", mutableSetOf(me.id)).also { sites += it }
        val d = devices.firstOrNull { it.serial.equals(serial, ignoreCase = true) }
            ?: Device(newId(), site.id, body.str("name") ?: serial, serial, "mp-pergola", body.str("fw") ?: "").also {
                it.online = false
                devices += it
            }
        d.siteId = site.id
        d.status = "active"
        body.str("fw")?.let { d.fw = it }
        d.mqttPassword = token()
        return json(200, obj("device_id" to d.id, "mqtt_password" to d.mqttPassword, "site_id" to site.id))
    }

    private fun device(me: Account, m: String, d: Device, rest: List<String>, body: JsonObject): MockResponse {
        return when {
            m == "GET" && rest.isEmpty() -> json(200, deviceJson(d))
            m == "PATCH" && rest.isEmpty() -> {
                body.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { d.name = it }
                body.str("site_id")?.let { sid ->
                    if (sites.none { it.id == sid && me.sees(it) }) return error(404, "unknown_site")
                    d.siteId = sid
                }
                json(200, deviceJson(d))
            }
            m == "DELETE" && rest.isEmpty() ->
                if (d.status != "retired") error(409, "not_retired", "retire the device first")
                else {
                    devices -= d
                    usedCodes.removeAll { claimCodes[it]?.str("serial") == d.serial }
                    MockResponse().setResponseCode(204)
                }
            m == "GET" && rest == listOf("entities") -> json(200, JsonArray(d.entities.map { entityJson(d, it) }))
            m == "POST" && rest == listOf("retire") -> {
                if (d.status == "active") { d.status = "retiring"; d.retiredAt = now() + RETIRE_MS }
                json(200, obj("ok" to true, "status" to d.status))
            }
            m == "POST" && rest == listOf("manage") -> {
                val op = body.str("op").orEmpty()
                if (op !in setOf("device_add", "device_edit", "device_del", "pair", "status")) error(400, "bad_op")
                else json(202, ack(newCmd(d, null, op, body["args"] as? JsonObject ?: JsonObject(emptyMap()))))
            }
            m == "GET" && rest == listOf("firmware", "check") -> json(200, firmwareJson(d))
            m == "POST" && rest == listOf("firmware", "update") -> {
                val latest = newer(d).lastOrNull()
                when {
                    d.ota != null -> error(409, "update_running")
                    latest == null -> error(409, "up_to_date", "no newer firmware")
                    !d.online -> error(409, "device_offline")
                    else -> {
                        d.ota = Ota(latest.str("version")!!, now())
                        json(202, obj("ok" to true, "version" to latest.str("version"), "state" to "queued"))
                    }
                }
            }
            else -> error(404, "not_found")
        }
    }

    private fun command(d: Device, e: Ent, body: JsonObject): MockResponse {
        val action = body.str("action").orEmpty()
        val allowed = if (e.light) LIGHT_ACTIONS else COVER_ACTIONS
        if (action !in allowed) return error(400, "bad_action", "$action does not apply to ${e.kind}")
        val args = body["args"] as? JsonObject ?: JsonObject(emptyMap())
        if (action == "set_position" && args.int("position") !in 0..100) return error(400, "bad_args", "position 0..100")
        return json(202, ack(newCmd(d, e, action, args)))
    }

    private fun newCmd(d: Device, e: Ent?, action: String, args: JsonObject): Cmd =
        Cmd(newId(), d, e, action, args, now()).also { commands[it.id] = it; push(d, commandMsg(it)) }

    private fun ack(c: Cmd) = obj("cmd_id" to c.id, "state" to c.state, "topic" to "devices/${c.device.id}/cmd")

    // ── time: commands, movement, pairing, firmware, retirement ──────────────────────────────

    private fun tick() {
        val t = now()
        commands.values.filter { it.state == "queued" || it.state == "sent" }.forEach { c ->
            if (c.state == "queued" && t - c.at >= SEND_MS) {
                if (!c.device.online || c.device !in devices) finish(c, "failed", obj("reason" to "device_offline"))
                else { c.state = "sent"; push(c.device, commandMsg(c)) }
            } else if (c.state == "sent" && t - c.at >= APPLY_MS) {
                val changed = mutableListOf<Ent>()
                val detail = apply(c, changed)
                if (detail.str("reason") != null) finish(c, "failed", detail) else finish(c, "applied", detail)
                if (changed.isNotEmpty()) push(c.device, stateMsg(c.device, changed))
            }
        }
        commands.values.removeIf { t - it.at > KEEP_COMMANDS_MS }
        devices.toList().forEach { d ->
            val moved = d.entities.filter { step(it) }
            if (moved.isNotEmpty()) push(d, stateMsg(d, moved))
            d.pair?.let { if (t - it.second > PAIR_MS) d.pair = null }
            if (d.status == "retiring" && t >= d.retiredAt) d.status = "retired"
            d.ota?.let { ota ->
                val state = otaState(t - ota.startedAt)
                val offline = state == "rebooting"
                if (state == "done") {
                    d.fw = ota.version; d.ota = null; d.otaDone = ota.version
                }
                if (d.online == offline) { d.online = !offline; push(d, status(d)) }
            }
            if (d.online) d.lastSeen = Instant.now()
        }
    }

    /** One tick of a moving cover or a dimming light; true when something changed. */
    private fun step(e: Ent): Boolean {
        if (e.light) {
            if (e.dimming == 0) return false
            val next = (e.brightness + e.dimming * 5).coerceIn(1, 100)
            if (next == 1 || next == 100) e.dimming = -e.dimming
            e.brightness = next
            return true
        }
        val dir = e.dir
        if (dir == 0) return false
        val stepPct = 100.0 * TICK_MS / 1000 / (if (dir > 0) e.upS else e.dnS).coerceAtLeast(1)
        e.pos = if (abs(e.target - e.pos) <= stepPct) e.target else e.pos + dir * stepPct
        return true
    }

    /** Carries out a command; a `reason` in the returned detail fails it. */
    private fun apply(c: Cmd, changed: MutableList<Ent>): JsonObject {
        val d = c.device
        val e = c.entity
        if (e != null) {
            if (e !in d.entities) return obj("reason" to "unknown_entity")
            changed += e
            when (c.action) {
                "open" -> e.target = 100.0
                "close" -> e.target = 0.0
                "stop" -> e.target = e.pos
                "set_position" -> e.target = c.args.int("position")!!.toDouble()
                "pair" -> d.pair = e.uid to now()
                "on", "off" -> e.on = c.action == "on"
                "set" -> {
                    e.on = !c.args.str("state").equals("OFF", ignoreCase = true)
                    c.args.int("level")?.let { e.brightness = it.coerceIn(0, 100) }
                    (c.args["color"] as? JsonObject)?.let { e.color = Triple(it.int("r") ?: 0, it.int("g") ?: 0, it.int("b") ?: 0) }
                }
                "dimup", "dimdown" -> {
                    e.on = true
                    e.brightness = (e.brightness + if (c.action == "dimup") 10 else -10).coerceIn(1, 100)
                }
                "dimstart" -> { e.on = true; e.dimming = if (e.brightness >= 100) -1 else 1 }
                "dimstop" -> e.dimming = 0
            }
            return obj("ok" to true)
        }
        val uid = c.args.int("uid")
        val target = d.entities.firstOrNull { it.uid == uid }
        return when (c.action) {
            "status" -> obj("pair" to obj("active" to (d.pair != null), "phase" to pairPhase(d)))
            "pair" -> if (target == null) obj("reason" to "unknown_entity") else { d.pair = target.uid to now(); obj("ok" to true) }
            "device_del" -> if (target == null) obj("reason" to "unknown_entity") else { d.entities -= target; obj("ok" to true) }
            "device_edit" -> if (target == null) obj("reason" to "unknown_entity") else {
                c.args.str("name")?.let { target.name = it }
                c.args.int("up_s")?.let { target.upS = it }
                c.args.int("dn_s")?.let { target.dnS = it }
                changed += target
                obj("ok" to true)
            }
            else -> { // device_add
                val type = c.args.str("type").orEmpty()
                val needed = if (type == "roof" && c.args["led"]?.jsonPrimitive?.booleanOrNull != false) 2 else 1
                when {
                    type !in setOf("roof", "shade", "led") -> obj("reason" to "bad_type")
                    d.entities.size + needed > MAX_ENDPOINTS -> obj("reason" to "full")
                    else -> {
                        val added = addEntity(d, type, c.args.str("name") ?: type).apply {
                            rfAddress = c.args.str("rf_id")
                            grp = c.args.str("group")?.toIntOrNull(16)
                        }
                        val led = if (needed == 2) addEntity(d, "led", "${added.name} LED") else null
                        changed += listOfNotNull(added, led)
                        obj("uid" to added.uid, "led_uid" to (led?.uid ?: -1))
                    }
                }
            }
        }
    }

    private fun finish(c: Cmd, state: String, detail: JsonObject) {
        c.state = state
        c.detail = detail
        push(c.device, commandMsg(c))
    }

    /** The pairing run's phase, as the controller reports it: 1 code/key, 3 gap, 2 stop, 3 gap, 2 stop again. */
    private fun pairPhase(d: Device): Int = d.pair?.let { p -> PAIR_PHASES.firstOrNull { now() - p.second < it.first }?.second } ?: 0

    private fun otaState(ms: Long): String = when {
        ms < 1_000 -> "queued"
        ms < 6_000 -> "downloading"
        ms < 7_000 -> "verifying"
        ms < 8_000 -> "applying"
        ms < 10_000 -> "rebooting"
        else -> "done"
    }

    // ── stream ───────────────────────────────────────────────────────────────────────────────

    private fun streamListener(acc: Account) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            streams[webSocket] = acc
            webSocket.send(obj("type" to "ready").toString())
            devices.filter { acc.sees(it) }.forEach { webSocket.send(status(it).toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) = synchronized(lock) { streams.remove(webSocket); Unit }
    }

    private fun push(d: Device, message: JsonObject) {
        val text = message.toString()
        streams.forEach { (ws, acc) -> if (acc.sees(d)) ws.send(text) }
    }

    private fun status(d: Device) = obj("type" to "status", "device_id" to d.id, "online" to d.online)

    private fun stateMsg(d: Device, changed: List<Ent>) = buildJsonObject {
        put("type", "state")
        put("device_id", d.id)
        putJsonObject("state") { putJsonObject("entities") { changed.forEach { put("ep${it.uid}", entityState(d, it, stream = true)) } } }
    }

    private fun commandMsg(c: Cmd) = obj("type" to "command", "cmd_id" to c.id, "device_id" to c.device.id, "state" to c.state, "detail" to c.detail)

    // ── JSON shapes the app reads ────────────────────────────────────────────────────────────

    private fun siteJson(s: Site): JsonObject {
        val list = devices.filter { it.siteId == s.id }
        return obj(
            "id" to s.id, "name" to s.name, "timezone" to s.timezone, "device_count" to list.size,
            "entity_count" to list.sumOf { it.entities.size }, "online" to list.any { it.online },
        )
    }

    private fun deviceJson(d: Device) = obj(
        "id" to d.id, "tenant_id" to TENANT, "site_id" to d.siteId, "model" to d.model, "name" to d.name,
        "serial" to d.serial, "status" to d.status, "fw_version" to d.fw, "fw_target" to d.ota?.version,
        "online" to d.online, "last_seen" to d.lastSeen.toString(), "entities" to JsonArray(d.entities.map { entityJson(d, it) }),
    )

    private fun entityJson(d: Device, e: Ent) = obj(
        "id" to e.id, "device_id" to d.id, "kind" to e.kind, "name" to e.name, "object_id" to "ep${e.uid}",
        "rf_bus" to "rf433", "rf_address" to e.rfAddress,
        "rf_params" to if (e.light) null else obj("grp" to e.grp, "up_s" to e.upS, "dn_s" to e.dnS),
        "capabilities" to if (e.light) obj("brightness" to true) else obj("set_position" to true),
        "state" to entityState(d, e, stream = false),
    )

    private fun entityState(d: Device, e: Ent, stream: Boolean): JsonObject {
        if (e.light) return obj(
            "type" to if (stream) "led" else null, "on" to e.on, "brightness" to e.brightness,
            "color_mode" to if (e.color != null) "rgb" else "brightness",
            "color" to e.color?.let { obj("r" to it.first, "g" to it.second, "b" to it.third) }, "available" to d.online,
        )
        val pos = e.pos.roundToInt()
        val movement = when {
            e.dir > 0 -> "opening"
            e.dir < 0 -> "closing"
            pos >= 100 -> "open"
            pos <= 0 -> "closed"
            else -> "stopped"
        }
        return obj("state" to movement, "position" to pos, "dir" to e.dir, "available" to d.online)
    }

    private fun commandJson(c: Cmd) = obj(
        "cmd_id" to c.id, "device_id" to c.device.id, "entity_id" to c.entity?.id, "action" to c.action, "args" to c.args,
        "state" to c.state, "result" to c.detail?.let { obj("detail" to it) }, "source" to "app",
    )

    private fun firmwareJson(d: Device): JsonObject {
        val newer = newer(d)
        val ota = d.ota
        return obj(
            "device_id" to d.id, "model" to d.model, "current" to d.fw, "latest" to newer.lastOrNull(),
            "update_available" to newer.isNotEmpty(), "newer" to JsonArray(newer),
            "ota_state" to when {
                ota != null -> {
                    val ms = now() - ota.startedAt
                    val pct = if (otaState(ms) == "downloading") ((ms - 1_000) / 50).toInt() else if (ms < 1_000) 0 else 100
                    obj("state" to otaState(ms), "pct" to pct, "version" to ota.version, "at" to Instant.ofEpochMilli(ota.startedAt).toString())
                }
                d.otaDone != null -> obj("state" to "done", "pct" to 100, "version" to d.otaDone)
                else -> null
            },
        )
    }

    private fun newer(d: Device) = firmware.filter { version(it.str("version")) > version(d.fw) }
        .sortedWith { a, b -> version(a.str("version")).compareTo(version(b.str("version"))) }

    // ── accounts and tokens ──────────────────────────────────────────────────────────────────

    private fun issue(acc: Account): JsonObject {
        val exp = now() / 1000 + ttlSec
        val claims = buildJsonObject {
            put("sub", acc.id)
            put("email", acc.email)
            putJsonArray("roles") { acc.roles.forEach { add(JsonPrimitive(it)) } }
            put("iat", now() / 1000)
            put("exp", exp)
            put("jti", token())
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val access = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray()) + "."
        val refresh = token()
        accessTokens[access] = acc to exp
        refreshTokens[refresh] = acc
        return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to ttlSec)
    }

    private fun account(token: String?): Account? {
        val (acc, exp) = accessTokens[token ?: return null] ?: return null
        if (exp <= now() / 1000) { accessTokens.remove(token); return null }
        return acc
    }

    private fun Account.sees(s: Site) = staff || id in s.members
    private fun Account.sees(d: Device) = sites.any { it.id == d.siteId && sees(it) }

    private fun deviceFrom(spec: JsonObject, siteId: String): Device {
        val serial = spec.str("serial")!!
        val d = Device(spec.str("id") ?: UUID.nameUUIDFromBytes(serial.toByteArray()).toString(), siteId,
            spec.str("name") ?: serial, serial, spec.str("model") ?: "mp-pergola", spec.str("fw") ?: "")
        spec.list("entities").forEach { e ->
            addEntity(d, e.str("kind")!!, e.str("name") ?: e.str("kind")!!).apply {
                rfAddress = e.str("rf_address")
                grp = e.int("grp")
                e.int("up_s")?.let { upS = it }
                e.int("dn_s")?.let { dnS = it }
            }
        }
        return d
    }

    private fun addEntity(d: Device, kind: String, name: String): Ent =
        Ent(newId(), (d.entities.maxOfOrNull { it.uid } ?: 0) + 1, kind, name).also { d.entities += it }

    companion object {
        private val STAFF_ROLES = setOf("superadmin", "support", "tenant_admin", "site_manager", "operator")
        private val COVER_ACTIONS = setOf("open", "close", "stop", "set_position", "pair")
        private val LIGHT_ACTIONS = setOf("on", "off", "set", "dimup", "dimdown", "dimstart", "dimstop", "pair")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private const val TENANT = "00000000-0000-4000-8000-000000000001"
        private const val TICK_MS = 250L
        private const val SEND_MS = 150L
        private const val APPLY_MS = 400L
        private const val PAIR_MS = 20_400L
        private val PAIR_PHASES = listOf(6_200L to 1, 7_100L to 3, 13_300L to 2, 14_200L to 3, 20_400L to 2)
        private const val RETIRE_MS = 1_000L
        private const val KEEP_COMMANDS_MS = 10 * 60_000L
        private const val MAX_ENDPOINTS = 16

        /** The seed that ships beside this class (seed.json). */
        fun defaultSeed(): JsonObject =
            Json.parseToJsonElement(CloudStandIn::class.java.getResource("seed.json")!!.readText()).jsonObject

        /** `main [PORT] [SEED.json]`: listens on 127.0.0.1:PORT (0 or none = a free port) and prints the URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val seed = args.getOrNull(1)?.let { Json.parseToJsonElement(File(it).readText()).jsonObject } ?: defaultSeed()
            val standIn = CloudStandIn(seed).start(args.getOrNull(0)?.toInt() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
            println("Cloud stand-in listening on ${standIn.url}")
            Thread.currentThread().join()
        }
    }
}

private fun now() = System.currentTimeMillis()
private fun newId() = UUID.randomUUID().toString()
private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
private fun version(v: String?): List<Int> = v.orEmpty().split('.').map { it.toIntOrNull() ?: 0 }
private operator fun List<Int>.compareTo(o: List<Int>): Int =
    (0 until maxOf(size, o.size)).map { getOrElse(it) { 0 }.compareTo(o.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObject.strings(key: String): List<String> = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

/** A JSON object from pairs; null values are left out. */
private fun obj(vararg pairs: kotlin.Pair<String, Any?>): JsonObject = JsonObject(
    pairs.filter { it.second != null }.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    },
)

private fun json(code: Int, body: JsonElement) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

private fun error(code: Int, error: String, detail: String? = null) = json(code, obj("error" to error, "detail" to detail))
