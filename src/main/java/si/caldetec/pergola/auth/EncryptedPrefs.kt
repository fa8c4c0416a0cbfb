package si.caldetec.pergola.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val OPEN_ATTEMPTS = 3
private const val OPEN_RETRY_MS = 200L

/**
 * Opens an EncryptedSharedPreferences file, retrying a few times with a short
 * pause between attempts. If every attempt fails, the file is deleted and
 * opened once more from scratch.
 *
 * Returns null if the store still can't be opened.
 */
fun openEncryptedPrefsOrNull(context: Context, name: String): SharedPreferences? {
    for (attempt in 0 until OPEN_ATTEMPTS) {
        // The lambda is inlined, so this return leaves the function on the first successful open.
        // A failure falls through to the next attempt.
        runCatching { return openEncryptedPrefs(context, name) }
        // There is no pause after the final attempt.
        if (attempt < OPEN_ATTEMPTS - 1) runCatching { Thread.sleep(OPEN_RETRY_MS) }
    }
    return runCatching {
        // Deleting the file drops any stored tokens, so the reopened file starts empty.
        context.deleteSharedPreferences(name)
        openEncryptedPrefs(context, name)
    }.getOrNull()
}

private fun openEncryptedPrefs(context: Context, name: String): SharedPreferences {
    val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    return EncryptedSharedPreferences.create(
        context,
        name,
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}
