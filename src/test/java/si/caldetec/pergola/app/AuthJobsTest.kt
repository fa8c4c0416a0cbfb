package si.caldetec.pergola.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.caldetec.pergola.AppDriver
import si.caldetec.pergola.designsystem.R

/** Issue 6: sign in, register and forgot password, from the welcome screen as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule
    val app = AppDriver()

    @Test
    fun emptyFieldThenWrongPasswordAreRefusedThenStaffSeesSites() {
        app.openLogin()
        // Only the email is filled, so the submit below must be refused with the empty-field
        // error.
        app.type(app.text(R.string.login_email), "installer@example.com")
        app.click(app.text(R.string.login_sign_in_cloud))
        app.waitFor(app.text(R.string.login_error_empty))
        // The installer with a wrong password must be refused as invalid. The same account with
        // its right password reaches the sites list, which holds a site named Home.
        app.signIn("installer@example.com", "wrong-pass")
        app.waitFor(app.text(R.string.login_error_invalid))
        app.signIn("installer@example.com", "installer-pass")
        app.waitFor(app.text(R.string.sites_title))
        app.waitFor("Home")
    }

    @Test
    fun registerThenResendThenTheNewMemberSignsInToControl() {
        app.openLogin()
        app.click(app.text(R.string.login_create_account))
        app.type(app.text(R.string.register_name), "Nova")
        app.type(app.text(R.string.login_email), "nova@example.com")
        app.type(app.text(R.string.register_password), "nova-pass-1")
        app.type(app.text(R.string.register_confirm), "nova-pass-1")
        app.click(app.text(R.string.register_create_account))
        // settle() gives the resend time to finish before the check that no generic registration
        // error is shown. screen() becomes the failure message.
        app.click(app.text(R.string.register_resend)).settle()
        check(!app.sees(app.text(R.string.register_error_generic))) { app.screen() }
        app.click(app.text(R.string.register_back_to_sign_in))
        // The freshly registered account signs in at once, and Menu appearing shows it got past
        // sign-in.
        app.signIn("nova@example.com", "nova-pass-1")
        app.waitFor("Menu")
    }

    @Test
    fun forgotPasswordSendsTheLink() {
        app.openLogin()
        app.click(app.text(R.string.login_forgot_password))
        // Sending with the email field empty must show the email error before the second attempt,
        // with an address, is sent.
        app.click(app.text(R.string.forgot_send_link))
        app.waitFor(app.text(R.string.register_error_email))
        app.type(app.text(R.string.login_email), "member@example.com")
        app.click(app.text(R.string.forgot_send_link))
        app.waitFor(app.text(R.string.forgot_sent))
    }
}

// Shared with the other job tests.

/** From the intro to the sign-in page, as a new user gets there. */
internal fun AppDriver.openLogin() = click(text(R.string.action_skip)).click(text(R.string.welcome_sign_in_optional))

/**
 * type, type and click each return the driver, so callers can chain waitFor and more, as
 * openClaimWizard does.
 */
internal fun AppDriver.signIn(email: String, password: String) =
    type(text(R.string.login_email), email).type(text(R.string.login_password), password).click(text(R.string.login_sign_in_cloud))
