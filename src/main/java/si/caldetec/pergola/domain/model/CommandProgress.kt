package si.caldetec.pergola.domain.model

/**
 * Progress of a sent command. Kept separate from the physical cover movement
 * so an accepted command can be told apart from an applied one.
 */
enum class CommandProgress {
    /** Command accepted but not yet applied. */
    ACCEPTED,

    /** Command applied. */
    APPLIED,

    /** Command failed. */
    FAILED,

    /** State unknown or not recognized. */
    UNCERTAIN;

    /**
     * Matching ignores surrounding whitespace and case, so " OK " counts as APPLIED.
     */
    companion object {
        /**
         * Maps the wire `state` value (trimmed, case-insensitive) onto the
         * domain progress; unknown or missing values map to UNCERTAIN.
         */
        fun fromWireState(state: String?): CommandProgress =
            when (state?.trim()?.lowercase()) {
                "queued", "sent", "pending" -> ACCEPTED
                "applied", "ok", "done", "success" -> APPLIED
                "failed", "error", "rejected", "expired" -> FAILED
                // A missing state maps to UNCERTAIN just like an unrecognized one, so neither is
                // ever guessed as accepted, applied or failed.
                null -> UNCERTAIN
                else -> UNCERTAIN
            }
    }
}
