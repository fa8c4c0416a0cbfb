package si.caldetec.pergola.domain.util

/**
 * Why a call failed, in the kinds the app tells apart.
 */
sealed interface PergolaError {
    /** The host could not be reached (no network, timeout, refused connection). */
    data class Unreachable(val cause: Throwable? = null) : PergolaError

    /** The session or the credentials were refused. */
    data object Unauthorized : PergolaError

    /** The server failed, or answered with nothing usable. */
    data class Server(val message: String) : PergolaError

    /** A refusal with its HTTP status ([httpCode], 0 when there is none), error [code] and [message]. */
    data class Api(val httpCode: Int, val code: String?, val message: String?) : PergolaError

    /** Anything else. */
    data class Unknown(val cause: Throwable? = null) : PergolaError
}
