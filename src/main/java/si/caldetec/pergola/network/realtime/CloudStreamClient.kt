package si.caldetec.pergola.network.realtime

import android.net.Uri
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import okhttp3.OkHttpClient
import si.caldetec.pergola.domain.model.StateEvent
import si.caldetec.pergola.domain.model.StreamStatus
import si.caldetec.pergola.domain.repository.TokenProvider
import si.caldetec.pergola.network.ApiConfig
import si.caldetec.pergola.network.di.PergolaOkHttp

/**
 * The cloud event stream: `/v1/stream` over a WebSocket, authenticated with the current
 * access token. Each reconnect asks the [TokenProvider] again, so a rotated token is used.
 */
@Singleton
class CloudStreamClient @Inject constructor(
    @PergolaOkHttp private val okHttpClient: OkHttpClient,
    private val apiConfig: ApiConfig,
    private val tokenProvider: TokenProvider,
) {

    /**
     * This one stream backs every connect call on this singleton, and status always reflects it.
     */
    private val stream = WebSocketStream(okHttpClient)

    /** Events for the signed-in account; empty when there is no session. */
    suspend fun connect(scopeId: String): Flow<StateEvent> {
        // Derive the ws:// base from a fresh base URL read.
        val base = apiConfig.baseUrlFresh().trimEnd('/')
            .replaceFirst("http://", "ws://")
            .replaceFirst("https://", "wss://")
        // With no access token no socket is opened and the returned flow completes empty.
        val token = tokenProvider.accessToken() ?: return emptyFlow()
        // The token travels in the query string, so Uri.encode keeps characters such as '+', '/'
        // and '=' intact. The base is computed once per connect call, and reconnects refresh only
        // the token.
        return stream.connect("$base/v1/stream?token=${Uri.encode(token)}") {
            // Reconnect URL built with a freshly read token; null when the session is gone.
            tokenProvider.accessToken()?.let { t -> "$base/v1/stream?token=${Uri.encode(t)}" }
        }
    }

    /** Last observed stream lifecycle. */
    val status: StateFlow<StreamStatus>
        get() = stream.status
}
