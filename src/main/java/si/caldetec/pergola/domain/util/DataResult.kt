package si.caldetec.pergola.domain.util

/**
 * The outcome of a call: its [Success.data], or the [Failure.error] that stopped it. A Failure
 * fits any DataResult, so it can be returned as it is.
 */
sealed interface DataResult<out T> {
    data class Success<out T>(val data: T) : DataResult<T>
    data class Failure(val error: PergolaError) : DataResult<Nothing>
}
