package si.caldetec.pergola.data.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import si.caldetec.pergola.domain.repository.AppUpdate
import si.caldetec.pergola.domain.repository.AppUpdateRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.safeApiCall

/**
 * Compares this build's versionName with the latest version reported by the cloud API and
 * reports an available (optionally mandatory) update. Network is fetched at most every 6 h;
 * a failed call keeps the last result, an unreadable own version means no update.
 */
@Singleton
class AppUpdateRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudApi: CloudApi,
) : AppUpdateRepository {

    @Volatile private var cached: AppUpdate? = null
    @Volatile private var checkedAt: Long = 0L

    override suspend fun check(): AppUpdate? {
        val now = System.currentTimeMillis()
        // Zero marks "never fetched".
        if (checkedAt != 0L && now - checkedAt < RECHECK_MS) return cached

        // Read before the network, so an unreadable own version skips the call.
        val current = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()?.parse() ?: return null

        val result = safeApiCall(defaultJson) { cloudApi.appLatest() }
        if (result !is DataResult.Success) return cached
        val latest = result.data ?: return cached

        // Stamped only after a successful fetch, so a failed call is retried on the next check
        // instead of waiting out the interval.
        checkedAt = now
        val upstream = latest.latest?.parse()
        // Mandatory only when the reported minimum is above this build.
        cached = if (upstream != null && upstream.compareTo(current) > 0) {
            AppUpdate(
                latest = latest.latest.orEmpty(),
                url = latest.url?.takeIf { it.startsWith("https://") } ?: DEFAULT_URL,
                required = latest.min?.parse()?.let { it.compareTo(current) > 0 } ?: false,
            )
        } else {
            null
        }
        return cached
    }

    private companion object {
        const val DEFAULT_URL = "https://app-downloads.example/download.html"
        /**
         * 6 h = 21,600,000 ms.
         */
        const val RECHECK_MS = 6L * 60 * 60 * 1000
    }
}

/** "1.2.3[.4]" → numeric components, or null if anything isn't a plain integer. */
private fun String.parse(): List<Int>? {
    val parts = trim().split('.')
    if (parts.size !in 2..4) return null
    // This return leaves parse itself, so one non-integer part such as "2-beta" rejects the whole
    // string.
    return parts.map { it.toIntOrNull() ?: return null }
}

/** Component-wise comparison; missing components count as 0. */
private fun List<Int>.compareTo(other: List<Int>): Int {
    val n = maxOf(size, other.size)
    for (i in 0 until n) {
        // Numeric, not text, comparison: 1.10 beats 1.9, and 1.2 equals 1.2.0.
        val d = this.getOrElse(i) { 0 }.compareTo(other.getOrElse(i) { 0 })
        if (d != 0) return d
    }
    return 0
}
