package si.caldetec.pergola.auth

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Memory-first cache over an encrypted-prefs persistence tier. The whole
 * CloudSession is cached as one unit, since accessToken/refreshToken/
 * expiresAtEpochSec are always read/written together.
 *
 * Memory tier is authoritative in-process; prefs read is lazy on first access
 * and cached for the process lifetime; writes commit to prefs from whatever
 * thread called them. `read`/`write`/`clear` are synchronized on this
 * instance; don't add a second lock elsewhere around the same fields.
 */
@Singleton
class CloudTokenStore @Inject constructor(@ApplicationContext context: Context) {

    private var memory: CloudSession? = null
    private var memoryLoaded = false

    /**
     * Opened on first use, inside a synchronized method, so that call can wait through the open
     * retries. A null result stays null for the life of the process.
     */
    private val prefs: SharedPreferences? by lazy {
        openEncryptedPrefsOrNull(context, PREFS_NAME)
    }

    @Synchronized
    fun read(): CloudSession? {
        if (!memoryLoaded) {
            val loaded = prefs?.let {
                runCatching {
                    val access = it.getString(KEY_ACCESS, null)
                    val refresh = it.getString(KEY_REFRESH, null)
                    // Only both tokens missing counts as no session; a missing expiry reads as 0.
                    if (access == null && refresh == null) null
                    else CloudSession(access, refresh, it.getLong(KEY_EXP, 0L))
                }.getOrNull()
            }
            memory = loaded
            // Set even when prefs is null or the read threw, so a failed load is not retried in
            // this process.
            memoryLoaded = true
        }
        return memory
    }

    @Synchronized
    fun write(session: CloudSession) {
        memory = session
        memoryLoaded = true
        // A failed commit is swallowed, and the in-memory session still stands until the process
        // ends.
        runCatching {
            prefs?.edit()
                ?.putString(KEY_ACCESS, session.accessToken)
                ?.putString(KEY_REFRESH, session.refreshToken)
                ?.putLong(KEY_EXP, session.expiresAtEpochSec)
                ?.commit()
        }
    }

    @Synchronized
    fun clear() {
        memory = null
        memoryLoaded = true // a cleared session is the NEW truth; don't reload stale prefs
        runCatching { prefs?.edit()?.clear()?.commit() }
    }

    private companion object {
        const val PREFS_NAME = "pergola_cloud_auth"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXP = "access_expires_at"
    }
}
