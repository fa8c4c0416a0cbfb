package si.caldetec.pergola.auth

import android.content.Context
import android.content.SharedPreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import si.caldetec.pergola.domain.repository.SignedOutInfo

/**
 * Tiny non-secret store for the "sign-in hint" contract: the last signed-in account email and whether
 * a session end was *observed*. Plain [SharedPreferences] is fine here — none of this is sensitive.
 */
@Singleton
class AccountHintStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Any read failure, such as a wrong value type under a key, falls back to empty info. A blank
     * email reads as null.
     */
    fun read(): SignedOutInfo = runCatching {
        SignedOutInfo(
            lastEmail = prefs.getString(KEY_EMAIL, null)?.ifBlank { null },
            sessionEnded = prefs.getBoolean(KEY_ENDED, false),
        )
    }.getOrDefault(SignedOutInfo())

    /** Record a successful sign-in: remember the email and clear any previous session-ended flag. */
    fun signedIn(email: String?): SignedOutInfo {
        val resolvedEmail = email?.trim().orEmpty().ifEmpty { read().lastEmail.orEmpty() }.ifEmpty { null }
        runCatching {
            prefs.edit()
                .putString(KEY_EMAIL, resolvedEmail)
                .putBoolean(KEY_ENDED, false)
                .apply()
        }
        return SignedOutInfo(lastEmail = resolvedEmail, sessionEnded = false)
    }

    /** Record that the session ended, keeping the remembered email. */
    fun sessionEnded(): SignedOutInfo {
        // apply() updates the in-memory map at once, so the read() below sees the new flag. The
        // copy reports true even if the write failed.
        runCatching { prefs.edit().putBoolean(KEY_ENDED, true).apply() }
        return read().copy(sessionEnded = true)
    }

    /** Forget everything for a clean start. */
    fun clear(): SignedOutInfo {
        // Defaults are returned whether or not clearing succeeded.
        runCatching { prefs.edit().clear().apply() }
        return SignedOutInfo()
    }

    private companion object {
        const val PREFS_NAME = "pergola_account_hint"
        const val KEY_EMAIL = "last_email"
        const val KEY_ENDED = "session_ended"
    }
}
