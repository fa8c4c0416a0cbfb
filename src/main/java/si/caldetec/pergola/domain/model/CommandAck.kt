package si.caldetec.pergola.domain.model

/** Acknowledgment of a submitted command. */
data class CommandAck(
    val accepted: Boolean,
    val cmdId: String? = null,
    val seq: Long? = null,
    val via: TransportMode,
)
