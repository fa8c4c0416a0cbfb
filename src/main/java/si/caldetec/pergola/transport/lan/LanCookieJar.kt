package si.caldetec.pergola.transport.lan

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A per-host in-memory [CookieJar] for the device's LAN HTTP API. The `sid` session cookie a
 * device sets is replayed on every later request to the same host — [loadForRequest] returns
 * whatever the server set for that host.
 *
 * Cookies are keyed by **host** (not full URL), and newer cookies replace older ones of the same
 * name.
 */
@Singleton
class LanCookieJar @Inject constructor() : CookieJar {

    /**
     * The outer key is the host and the inner key is the cookie name. Port and path are ignored,
     * so every port on a host shares cookies.
     */
    private val byHost = ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Returning early avoids creating an empty per-host map.
        if (cookies.isEmpty()) return
        val jar = byHost.getOrPut(url.host) { ConcurrentHashMap() }
        // A cookie replaces any stored one with the same name.
        cookies.forEach { jar[it.name] = it }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        byHost[url.host]?.values?.toList().orEmpty()

    /** True once a `sid` cookie has been stored for [host] — i.e. the device session is logged in. */
    fun hasSession(host: String): Boolean = byHost[host]?.containsKey("sid") == true
}
