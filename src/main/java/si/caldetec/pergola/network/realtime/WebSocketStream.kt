/*
 * Turns a WebSocket into a Flow of StateEvent values that keeps redialling until the collector
 * goes away. Each connect call runs dial, which resolves the URL and headers, opens an OkHttp
 * socket and parses every text frame into events. Close and failure callbacks feed back into
 * scheduleReconnect, which waits and then dials again. The status flow is shared by every connect
 * call on one instance.
 */
package si.caldetec.pergola.network.realtime

import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.StreamStatus

/**
 * Reusable WebSocket-with-reconnect. Callers supply the URL and headers (or providers for them).
 * Reconnects with capped exponential backoff + jitter.
 */
class WebSocketStream(private val client: OkHttpClient) {

    private val _status = MutableStateFlow(StreamStatus.DISCONNECTED)
    val status: StateFlow<StreamStatus> = _status

    fun connect(
        url: String,
        headers: Map<String, String> = emptyMap(),
        headersProvider: (suspend () -> Map<String, String>?)? = null,
        urlProvider: (suspend () -> String?)? = null,
    ): Flow<StateEvent> = callbackFlow {
        var attempt = 0
        var stopped = false
        var socket: WebSocket? = null

        fun scheduleReconnect(dial: suspend () -> Unit) {
            if (stopped) return
            attempt++
            _status.value = StreamStatus.RECONNECTING
            // Backoff doubles with the attempt count, which has already been incremented: attempt
            // 1 gives 1000 ms and attempt 5 gives 16000 ms. From attempt 6 (32000 ms) the 30000 ms
            // cap applies, and then 0 to 400 ms of jitter is added.
            val backoff = min(
                MAX_BACKOFF_MS,
                (BASE_BACKOFF_MS * 2.0.pow(attempt.toDouble())).toLong(),
            ) + (0..JITTER_MS).random()
            launch {
                delay(backoff)
                if (isActive && !stopped) dial()
            }
        }

        suspend fun dial() {
            if (stopped) return
            // attempt is zero only before the first open or right after a successful one.
            _status.value = if (attempt == 0) StreamStatus.CONNECTING else StreamStatus.RECONNECTING

            // A provider returning null means "no URL yet": retry later.
            val currentUrl = if (urlProvider == null) url else urlProvider()

            // A null URL counts as a failed attempt, so it also grows the backoff.
            if (currentUrl == null) {
                scheduleReconnect { dial() }
                return
            }

            // A provider that returns null falls back to the fixed headers map.
            val requestHeaders = headersProvider?.invoke() ?: headers
            val request = Request.Builder()
                .url(currentUrl)
                .apply { requestHeaders.forEach { (k, v) -> header(k, v) } }
                .build()

            socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Resetting here makes the next drop restart from the shortest delay.
                    attempt = 0
                    _status.value = StreamStatus.CONNECTED
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    StreamMessageParser.parse(text).forEach { trySend(it) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the server's close lets onClosed run, which schedules the
                    // reconnect.
                    webSocket.close(NORMAL_CLOSE, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    scheduleReconnect { dial() }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    scheduleReconnect { dial() }
                }
            })
        }

        dial()

        awaitClose {
            // Setting stopped first stops both the close below and any pending delayed dial from
            // reconnecting.
            stopped = true
            _status.value = StreamStatus.DISCONNECTED
            socket?.close(NORMAL_CLOSE, "collector gone")
        }
    }

    private companion object {
        const val BASE_BACKOFF_MS = 500L
        const val MAX_BACKOFF_MS = 30_000L
        const val JITTER_MS = 400
        const val NORMAL_CLOSE = 1000
    }
}
