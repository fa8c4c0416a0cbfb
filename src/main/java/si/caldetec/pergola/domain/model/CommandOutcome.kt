package si.caldetec.pergola.domain.model

/** Final outcome of a command, identified by [cmdId]. */
data class CommandOutcome(
    val cmdId: String,
    val eid: String? = null,
    val progress: CommandProgress,
    val detail: String? = null,
)
