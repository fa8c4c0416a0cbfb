package si.caldetec.pergola.domain.repository

/**
 * A newer app release: its [latest] version, the [url] to open, and whether the
 * update is [required].
 */
data class AppUpdate(
    val latest: String,
    val url: String,
    val required: Boolean = false,
)
