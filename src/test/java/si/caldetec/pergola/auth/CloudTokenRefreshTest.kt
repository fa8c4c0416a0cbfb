/*
 * Drives CloudAuthManager against an in-memory AuthApi. Its login always issues access token a1
 * with refresh token r1, and its refresh first waits on refreshGate, then returns whatever
 * refreshAnswer holds and records the refresh token it was sent. Tests change those fields between
 * calls to choose each refresh's outcome and timing. The last test leaves the manager and checks
 * AuthInterceptor with TokenAuthenticator on an OkHttp client against a MockWebServer.
 */
package si.caldetec.pergola.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.TokenProvider
import si.caldetec.pergola.network.AuthApi
import si.caldetec.pergola.network.dto.EmailRequestDto
import si.caldetec.pergola.network.dto.GoogleAuthRequestDto
import si.caldetec.pergola.network.dto.LoginRequestDto
import si.caldetec.pergola.network.dto.RefreshRequestDto
import si.caldetec.pergola.network.dto.RegisterRequestDto
import si.caldetec.pergola.network.dto.TokenResponseDto
import si.caldetec.pergola.network.interceptor.AuthInterceptor
import si.caldetec.pergola.network.interceptor.TokenAuthenticator

/** When the cloud session refreshes its access token, and what a refused or failed refresh leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudTokenRefreshTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Only the middle part is real: base64url claims without padding, between the literal parts h
     * and s. jwt("a1") and jwt("a2") differ only in jti, so an assertion can tell which response a
     * token came from.
     */
    private fun jwt(tag: String): String {
        val claims = """{"sub":"u1","email":"ana@example.com","roles":["operator"],"jti":"$tag"}"""
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"
    }

    /**
     * login reads this at call time, so signedIn sets it before logging in; it decides how soon
     * the manager treats a1 as stale.
     */
    private var loginExpiresIn = 3600L
    /**
     * Refresh tokens sent, in order; a refresh still waiting at the gate is not yet listed.
     */
    private val refreshed = mutableListOf<String>()
    private var refreshAnswer: Response<TokenResponseDto> = Response.success(TokenResponseDto(jwt("a2"), "r2", 3600))
    /**
     * Created already complete, so refresh answers at once unless a test swaps in an uncompleted
     * one.
     */
    private var refreshGate = CompletableDeferred(Unit)

    private val api = object : AuthApi {
        override suspend fun login(body: LoginRequestDto) = Response.success(TokenResponseDto(jwt("a1"), "r1", loginExpiresIn))
        override suspend fun refresh(body: RefreshRequestDto) = refreshGate.await().let { refreshAnswer }.also { refreshed += body.refreshToken }
        override suspend fun register(body: RegisterRequestDto) = error("unused")
        override suspend fun resendVerification(body: EmailRequestDto) = error("unused")
        override suspend fun google(body: GoogleAuthRequestDto) = error("unused")
        override suspend fun forgotPassword(body: EmailRequestDto) = error("unused")
    }

    private fun signedIn(expiresIn: Long) = CloudAuthManager(api, CloudTokenStore(context), AccountHintStore(context)).also {
        loginExpiresIn = expiresIn
        runBlocking { it.login(" Ana@Example.com ", "pw") }
    }

    /**
     * Status code with a raw body, as a refusing server would answer.
     */
    private fun refusal(code: Int, body: String) = Response.error<TokenResponseDto>(code, body.toResponseBody())

    @Test
    fun tokenIsRefreshedOnlyWhenItExpiresWithinAMinute() = runBlocking {
        // With an hour left, the login token comes back unchanged and no refresh is sent.
        assertEquals(jwt("a1"), signedIn(expiresIn = 3600).accessToken())
        assertEquals(emptyList<String>(), refreshed)

        val soon = signedIn(expiresIn = 30)
        // With 30 seconds left, the first call refreshes with r1 and gets a2. The second call
        // reuses a2, so refreshed holds a single entry.
        assertEquals(jwt("a2"), soon.accessToken())
        assertEquals(jwt("a2"), soon.accessToken())
        assertEquals(listOf("r1"), refreshed)
    }

    @Test
    fun onlyARefusedRefreshEndsTheSession() = runBlocking {
        val auth = signedIn(expiresIn = 30)
        // A 500 gives no token but keeps the session signed in.
        refreshAnswer = refusal(500, """{"detail":"busy"}""")
        assertNull(auth.accessToken())
        assertTrue(auth.authState.value is AuthState.SignedIn)
        // Without a detail a 401 is no refusal either.
        refreshAnswer = refusal(401, "{}")
        assertNull(auth.refreshToken())
        assertTrue(auth.authState.value is AuthState.SignedIn)

        // Only a 401 with a detail ends the session: the state becomes SignedOut, the email is
        // kept and sessionEnded is set.
        refreshAnswer = refusal(401, """{"detail":"session revoked"}""")
        assertNull(auth.accessToken())
        assertEquals(AuthState.SignedOut, auth.authState.value)
        assertEquals("ana@example.com", auth.signedOutInfo.value.lastEmail)
        assertTrue(auth.signedOutInfo.value.sessionEnded)
        // The tokens are gone, so nothing is asked again.
        assertNull(auth.accessToken())
        // Three refreshes were sent, all with r1 since none succeeded; the fourth accessToken call
        // sent nothing.
        assertEquals(listOf("r1", "r1", "r1"), refreshed)
    }

    @Test
    fun aSignOutDuringARefreshStaysSignedOut() = runBlocking {
        val auth = signedIn(expiresIn = 30)
        // An uncompleted gate holds the refresh after it has started.
        refreshGate = CompletableDeferred()
        val refreshing = launch { auth.accessToken() }
        // runBlocking is single-threaded, so yield lets the refresh run until it suspends on the
        // gate before the sign-out is launched.
        yield()
        val signingOut = launch { auth.signOut() }
        yield()
        // Releasing the gate delivers a2 after the sign-out. The session must stay ended, with no
        // token and r1 as the only refresh sent.
        refreshGate.complete(Unit)
        joinAll(refreshing, signingOut)
        assertEquals(listOf("r1"), refreshed)
        assertEquals(AuthState.SignedOut, auth.authState.value)
        assertNull(auth.accessToken())
    }

    @Test
    fun a401IsRetriedOnceWithARefreshedToken() {
        val tokens = object : TokenProvider {
            // Starts as t1; refreshToken switches it to t2, so every request after a refresh
            // carries t2.
            var current = "t1"
            override suspend fun accessToken() = current
            override suspend fun refreshToken() = "t2".also { current = it }
        }
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokens)).authenticator(TokenAuthenticator(tokens)).build()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setResponseCode(200))
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setResponseCode(401))
            val call = { client.newCall(Request.Builder().url(server.url("/v1/sites")).build()).execute().use { it.code } }

            assertEquals(200, call())
            // The first request carried t1 and the retry carried the refreshed t2.
            assertEquals(listOf("Bearer t1", "Bearer t2"), List(2) { server.takeRequest().getHeader("Authorization") })
            // A second 401 on the retry goes back to the caller.
            assertEquals(401, call())
            // Four requests in all: the second call's retry was made once and not repeated.
            assertEquals(4, server.requestCount)
        }
    }
}
