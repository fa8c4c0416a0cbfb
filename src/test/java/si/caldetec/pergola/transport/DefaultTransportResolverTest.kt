/*
 * Walks DefaultTransportResolver through one controller's states in a real LanRegistry and checks
 * which transport resolve and lanCandidate return. Only the registry and preferLocal change
 * between steps. The transports' collaborators are proxies, and results are compared by identity
 * with assertSame.
 */
package si.caldetec.pergola.transport

import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import si.caldetec.pergola.domain.model.LanEndpoint
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.network.ApiConfig
import si.caldetec.pergola.network.realtime.CloudStreamClient
import si.caldetec.pergola.transport.lan.LanCookieJar
import si.caldetec.pergola.transport.lan.LanRegistry

/** LAN or cloud, per device: the policy of [DefaultTransportResolver] over the real registry. */
class DefaultTransportResolverTest {
    /**
     * A var because the test flips it mid-run. The settings proxy builds a new AppSettings from it
     * each time a flow is asked for, so the resolver sees the change.
     */
    private var preferLocal = true
    private val registry = LanRegistry()
    private val settings = unused<SettingsRepository> { flowOf(AppSettings(preferLocal = preferLocal)) }
    private val cloud = CloudEntityTransport(unused(), CloudStreamClient(OkHttpClient(), ApiConfig(settings), unused()))
    private val lan = LanEntityTransport(unused(), unused(), registry, LanCookieJar())
    private val resolver = DefaultTransportResolver(cloud, lan, registry, settings)

    @Test
    fun lanOnlyForASeenControllerOverPlainHttpOrAPinnedCertWhenLocalIsPreferred() = runBlocking {
        // An id the registry has not been told about resolves to the cloud.
        assertSame(cloud, resolver.resolve("c1"))
        registry.onManual("c1", LanEndpoint("http://controller.lan", false), "pw")
        // Typed but not reached yet: commands go to the cloud, reads may try the LAN.
        assertSame(cloud, resolver.resolve("c1"))
        assertSame(lan, resolver.lanCandidate("c1"))
        registry.markReachable("c1")
        assertSame(lan, resolver.resolve("c1"))
        // With local not preferred, even a reachable controller resolves to the cloud, and
        // lanCandidate gives null.
        preferLocal = false
        assertSame(cloud, resolver.resolve("c1"))
        assertNull(resolver.lanCandidate("c1"))
        preferLocal = true
        // https is not enough on its own. With the second LanEndpoint argument false the reachable
        // controller still resolves to the cloud; only with true, the pinned certificate of the
        // test name, does it resolve to the LAN.
        registry.setEndpoint("c1", LanEndpoint("https://controller.lan", false))
        registry.markReachable("c1")
        assertSame(cloud, resolver.resolve("c1"))
        registry.setEndpoint("c1", LanEndpoint("https://controller.lan", true))
        registry.markReachable("c1")
        assertSame(lan, resolver.resolve("c1"))
        // A network change makes every controller unseen again.
        registry.onNetworkChanged()
        assertSame(cloud, resolver.resolve("c1"))
    }

    /** An interface nobody calls here, or whose flows all answer [flow]. */
    private inline fun <reified T> unused(noinline flow: () -> Flow<*> = { flowOf<Nothing>() }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            if (m.returnType == Flow::class.java) flow() else null
        } as T
}
