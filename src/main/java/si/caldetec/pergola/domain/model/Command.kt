package si.caldetec.pergola.domain.model

/**
 * Device-agnostic command surface. Each command carries the protocol verb
 * it is sent as in [wire].
 */
sealed interface Command {
    /**
     * Every verb here is distinct, so a wire string identifies exactly one command type.
     */
    val wire: String

    /**
     * Argument-free commands are singletons; data object gives a readable toString and type-based
     * equality.
     */
    data object Open : Command { override val wire = "open" }
    data object Close : Command { override val wire = "close" }
    data object Stop : Command { override val wire = "stop" }

    data object DimUp : Command { override val wire = "dimup" }
    data object DimDown : Command { override val wire = "dimdown" }
    data object DimStart : Command { override val wire = "dimstart" }
    data object DimStop : Command { override val wire = "dimstop" }

    /**
     * On/off + optional brightness and colour, sent as the `"set"` verb.
     */
    data class SetLight(
        val on: Boolean,
        val brightness: Int? = null,
        val color: RgbColor? = null,
        val colorTempKelvin: Int? = null,
    ) : Command { override val wire = "set" }

    /**
     * Drive to a target position, sent as the `"set_position"` verb.
     */
    data class SetPosition(val position: Int) : Command { override val wire = "set_position" }

    data object Pair : Command { override val wire = "pair" }
}
