/*
 * Builds the auth stack by hand from NetworkModule's providers, with a host-selection interceptor
 * that reads ApiConfig from the settings repository, and checks sign-in, sign-out and token
 * refresh against the cloud that the StandIns rule serves. One CloudAuthManager is shared by both
 * sides. The tests sign in through it directly, but read state, tokens and profiles from the
 * AuthRepositoryImpl that wraps it beside an OIDC manager. The assertions therefore show that the
 * repository follows the cloud manager's session.
 */
package si.caldetec.pergola.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import si.caldetec.pergola.StandIns
import si.caldetec.pergola.data.repository.SettingsRepositoryImpl
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.ApiConfig
import si.caldetec.pergola.network.di.NetworkModule
import si.caldetec.pergola.network.interceptor.HostSelectionInterceptor

/** Sign-in, refresh and sign-out against the cloud stand-in, through the auth stack as the Dagger component joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudSignInTest {
    /**
     * As a JUnit rule it wraps each test and setUp; the member and installer accounts below are
     * ones it is expected to accept.
     */
    @get:Rule
    val standIns = StandIns()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var cloud: CloudAuthManager
    private lateinit var auth: AuthRepositoryImpl

    @Before
    fun setUp() {
        val hosts = HostSelectionInterceptor(ApiConfig(SettingsRepositoryImpl(context)))
        val api = NetworkModule.provideAuthApi(NetworkModule.provideAuthOkHttp(context, hosts), NetworkModule.provideJson())
        // The same instance goes into AuthRepositoryImpl on the next line, so a login made through
        // cloud is what auth reports.
        cloud = CloudAuthManager(api, CloudTokenStore(context), AccountHintStore(context))
        auth = AuthRepositoryImpl(OidcAuthManager(context, TokenStore(context)), cloud)
    }

    @Test
    fun signsInByRoleRefusesAWrongPasswordAndSignsOut() = runBlocking {
        // A wrong password comes back as a Failure holding PergolaError.Api with the server's
        // error code, and the repository stays signed out.
        val wrong = (cloud.login("member@example.com", "nope") as DataResult.Failure).error
        assertEquals("invalid_credentials", (wrong as PergolaError.Api).code)
        assertEquals(AuthState.SignedOut, auth.authState.first())

        // Spaces and capitals around the address are accepted; the profile reports it trimmed and
        // lower-cased.
        val member = (cloud.login(" Member@Example.com ", "member-pass") as DataResult.Success).data
        assertEquals(UserRole.MEMBER to "member@example.com", member.role to member.email)
        auth.signOut()
        assertEquals(AuthState.SignedOut, auth.authState.first())
        assertNull(auth.accessToken())
        // A plain sign-out keeps no last email, unlike the ended session in CloudTokenRefreshTest,
        // which remembers it.
        assertNull(auth.signedOutInfo.first().lastEmail)

        // The role comes from the account, and the repository's state and current profile are that
        // same profile object.
        val staff = (cloud.login("installer@example.com", "installer-pass") as DataResult.Success).data
        assertEquals(UserRole.INSTALLER, staff.role)
        assertEquals(AuthState.SignedIn(staff), auth.authState.first())
        assertEquals(staff, auth.currentProfile())
    }

    @Test
    fun aForcedRefreshRotatesTheTokensAndKeepsTheSession() = runBlocking {
        cloud.login("member@example.com", "member-pass")
        val first = auth.accessToken()
        // refreshToken forces a refresh and returns the new access token, which must differ from
        // the first and is what accessToken then returns.
        val second = auth.refreshToken()
        assertNotEquals(first, second)
        assertEquals(second, auth.accessToken())
        // The rotated refresh token was stored: the spent one would be refused and end the session.
        assertNotEquals(null, auth.refreshToken())
        assertEquals(UserRole.MEMBER, (auth.authState.first() as AuthState.SignedIn).profile.role)
        // A further refresh() still succeeds, so the session survived both rotations.
        assertEquals(DataResult.Success(Unit), auth.refresh())
    }
}
