package si.caldetec.pergola.domain.model

/** Connection state of the state stream. */
enum class StreamStatus { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
