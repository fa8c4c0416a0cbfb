/*
 * Runs the sign-in, register and forgot-password view models over a real CloudAuthManager. Its
 * AuthApi answers every endpoint from the single answer lambda and counts each call. Each test
 * sets answer, triggers an action and compares the model's error with a string resource. calls
 * then shows whether a form check stopped the request before it reached the API.
 */
package si.caldetec.pergola.feature.auth

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.flow.emptyFlow
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response
import si.caldetec.pergola.auth.AccountHintStore
import si.caldetec.pergola.auth.CloudAuthManager
import si.caldetec.pergola.auth.CloudTokenStore
import si.caldetec.pergola.auth.OidcAuthManager
import si.caldetec.pergola.auth.TokenStore
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.OperatingMode
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.network.AuthApi
import si.caldetec.pergola.network.dto.EmailRequestDto
import si.caldetec.pergola.network.dto.GoogleAuthRequestDto
import si.caldetec.pergola.network.dto.LoginRequestDto
import si.caldetec.pergola.network.dto.MessageResponseDto
import si.caldetec.pergola.network.dto.RefreshRequestDto
import si.caldetec.pergola.network.dto.RegisterRequestDto
import si.caldetec.pergola.network.dto.TokenResponseDto

/** The texts the sign-in, register and reset-link view models choose for each refusal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthErrorTextTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** What the next call answers; each call is counted. */
    private var answer: () -> Response<*> = { throw AssertionError("no request expected") }
    /**
     * Counts every endpoint alike, so a test can tell how many requests were made but not to which
     * endpoint.
     */
    private var calls = 0

    @Suppress("UNCHECKED_CAST")
    private fun <T> next(): Response<T> {
        calls++
        return answer() as Response<T>
    }

    private val api = object : AuthApi {
        override suspend fun register(body: RegisterRequestDto) = next<MessageResponseDto>()
        override suspend fun resendVerification(body: EmailRequestDto) = next<MessageResponseDto>()
        override suspend fun login(body: LoginRequestDto) = next<TokenResponseDto>()
        override suspend fun google(body: GoogleAuthRequestDto) = next<TokenResponseDto>()
        override suspend fun refresh(body: RefreshRequestDto) = next<TokenResponseDto>()
        override suspend fun forgotPassword(body: EmailRequestDto) = next<MessageResponseDto>()
    }
    /**
     * A real manager with real stores, so refusals become errors through the same code the app
     * runs.
     */
    private val cloudAuth = CloudAuthManager(api, CloudTokenStore(context), AccountHintStore(context))

    /**
     * Returns a lambda rather than a response, so it can be stored in answer and build a fresh
     * Response.error on each call; the body defaults to empty.
     */
    private fun refusal(code: Int, body: String = "") =
        { Response.error<Any>(code, body.toResponseBody()) }

    private fun text(id: Int) = context.getString(id)

    @Test
    fun signInRefusalsEachGetTheirText() {
        // Both flows complete without emitting anything.
        val settings = object : SettingsRepository {
            override val settings = emptyFlow<AppSettings>()
            override val positionSliderKeys = emptyFlow<Set<String>>()
            override suspend fun setDefaultMode(mode: OperatingMode) = Unit
            override suspend fun setPositionSlider(key: String, enabled: Boolean) = Unit
            override suspend fun setPreferLocal(enabled: Boolean) = Unit
            override suspend fun setShowTransportBadge(show: Boolean) = Unit
        }
        val model = LoginViewModel(context, cloudAuth, OidcAuthManager(context, TokenStore(context)), settings)
        // With both fields empty, signIn fails the form check and never calls the API.
        model.signIn()
        assertEquals(text(R.string.login_error_empty), model.state.value.error)
        assertEquals(0, calls)

        model.onEmailChange("member@example.com")
        model.onPasswordChange("secret")
        // A 401, with or without invalid_credentials, reads as invalid. A 429 reads as rate
        // limited, and 403s are told apart by their detail. An IOException from the call means
        // network, and any other status gets the generic sign-in failure.
        listOf(
            refusal(401) to R.string.login_error_invalid,
            refusal(401, """{"error":"invalid_credentials"}""") to R.string.login_error_invalid,
            refusal(429) to R.string.login_error_rate_limited,
            refusal(403, """{"detail":"account awaiting approval"}""") to R.string.login_error_awaiting_approval,
            refusal(403, """{"detail":"tenant is suspended"}""") to R.string.login_error_suspended,
            { throw IOException("down") } to R.string.login_error_network,
            refusal(500) to R.string.error_sign_in_failed,
        ).forEach { (reply, expected) ->
            answer = reply
            model.signIn()
            assertEquals(text(expected), model.state.value.error)
            // After each refusal the model is neither loading nor signed in, so every pass of the
            // loop starts from the same state.
            assertEquals(false, model.state.value.loading || model.state.value.signedIn)
        }
    }

    @Test
    fun registerChecksTheFormBeforeAskingTheCloud() {
        val model = RegisterViewModel(context, cloudAuth)
        // Email format, then password, then the confirmation match are checked in that order
        // before any call. The confirmation differs only in the case of one letter.
        model.onEmailChange("not-an-email")
        model.register()
        assertEquals(text(R.string.register_error_email), model.state.value.error)
        model.onEmailChange("new@example.com")
        model.onPasswordChange("short")
        model.register()
        assertEquals(text(R.string.register_error_password), model.state.value.error)
        model.onPasswordChange("long enough")
        model.onConfirmChange("long enougH")
        model.register()
        assertEquals(text(R.string.register_error_mismatch), model.state.value.error)
        assertEquals(0, calls)

        model.onConfirmChange("long enough")
        // A 409 with email_taken has no text of its own here and falls back to the generic
        // register error.
        answer = refusal(409, """{"error":"email_taken"}""")
        model.register()
        assertEquals(text(R.string.register_error_generic), model.state.value.error)
        answer = { Response.success(MessageResponseDto()) }
        model.register()
        assertTrue(model.state.value.sent)
        // resend's 429 shows the same rate-limit text as sign-in and clears the resending flag.
        answer = refusal(429)
        model.resend()
        assertEquals(text(R.string.login_error_rate_limited), model.state.value.error)
        assertEquals(false, model.state.value.resending)
        // Three calls: the refused register, the successful one and the resend.
        assertEquals(3, calls)
    }

    @Test
    fun resetLinkNeedsAnAddressAndTellsAnOutageApart() {
        val model = ForgotPasswordViewModel(context, cloudAuth)
        // An empty address is refused with the register email text and no call.
        model.send()
        assertEquals(text(R.string.register_error_email), model.state.value.error)
        // The spaces around the address do not stop the request.
        model.onEmailChange(" member@example.com ")
        answer = { throw IOException("down") }
        model.send()
        assertEquals(text(R.string.login_error_network), model.state.value.error)
        answer = { Response.success(MessageResponseDto()) }
        model.send()
        assertTrue(model.state.value.sent)
        // Only the outage and the success reached the API.
        assertEquals(2, calls)
    }
}
