package si.caldetec.pergola.auth

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import net.openid.appauth.AuthState

@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    // Lazily open the encrypted prefs; if they can't be opened this is null
    // and nothing is persisted, rather than crashing the process.
    private val prefs: SharedPreferences? by lazy {
        openEncryptedPrefsOrNull(context, PREFS_NAME)
    }

    /**
     * The persisted AppAuth state, or a fresh (empty) [AuthState] if none is
     * stored or it can't be read back.
     */
    fun read(): AuthState {
        // A missing prefs file, a missing key and a read error all end in a fresh AuthState, so
        // callers never see null.
        val serialized = runCatching { prefs?.getString(KEY_STATE, null) }.getOrNull()
            ?: return AuthState()
        return runCatching { AuthState.jsonDeserialize(serialized) }.getOrElse { AuthState() }
    }

    /**
     * Serialize [state] to the encrypted prefs. Best-effort: any failure
     * is swallowed so it can't crash the process.
     */
    fun write(state: AuthState) {
        // apply() hands the write off asynchronously, so a failed disk write is not reported here.
        runCatching { prefs?.edit()?.putString(KEY_STATE, state.jsonSerializeString())?.apply() }
    }

    /**
     * Removes only the stored state; best-effort like write().
     */
    fun clear() {
        runCatching { prefs?.edit()?.remove(KEY_STATE)?.apply() }
    }

    private companion object {
        const val PREFS_NAME = "pergola_auth"
        const val KEY_STATE = "auth_state"
    }
}
