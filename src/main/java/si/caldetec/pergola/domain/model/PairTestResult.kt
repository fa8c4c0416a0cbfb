package si.caldetec.pergola.domain.model

/** Outcome of a pairing test. */
enum class PairTestResult {
    /**
     * Ordinals follow declaration order; keep it if values are stored by ordinal.
     */
    SENT,
    NOT_LOCAL,
    FAILED,
    STOP_FAILED,
}
