@file:JvmName("NetworkModuleKt")

package si.caldetec.pergola.network.di

import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import kotlin.text.Regex

// Redacts the values of `token`/`access_token` query parameters in logged lines; the match stops
// at `&`/whitespace so any param after the token stays intact.
private val CREDENTIAL_QUERY = Regex("(?i)(token|access_token)=[^&\\s]*")

/** OkHttp logging interceptor that scrubs token query params; logging level is NONE. */
internal fun sanitizingLoggingInterceptor(): HttpLoggingInterceptor =
    HttpLoggingInterceptor { message ->
        android.util.Log.d("PergolaHttp", CREDENTIAL_QUERY.replace(message) { "${it.groupValues[1]}=<redacted>" })
    }.apply { level = HttpLoggingInterceptor.Level.NONE }

/** Sets a User-Agent with the app version and the (sanitized, truncated) device model. */
internal fun userAgentInterceptor(context: Context) = Interceptor { chain ->
    val version = runCatching {
        // This runs on every request. A failed lookup or a null versionName both become "?".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
    // Keeps printable ASCII only, because OkHttp rejects other characters in header values. Drops
    // parentheses so the model can't close the "( ... )" group early, and caps it at 40
    // characters. "Pixel (7)" becomes "Pixel 7".
    val model = Build.MODEL.orEmpty().filter { it.code in 0x20..0x7e && it != '(' && it != ')' }.take(40)
    // header() replaces any User-Agent already on the request.
    chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", "MP-Pergola/$version (Android ${Build.VERSION.RELEASE}; $model) okhttp")
            .build(),
    )
}
