package si.caldetec.pergola.domain.model

/** Observed mechanical/movement state; independent of command progress. */
enum class CoverMovement { OPEN, OPENING, CLOSED, CLOSING, STOPPED, UNKNOWN }
