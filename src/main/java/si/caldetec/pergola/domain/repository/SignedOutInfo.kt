package si.caldetec.pergola.domain.repository

/**
 * What the sign-in screen shows when the app returns to the signed-out
 * state: [lastEmail] of the prior account, and whether the session ended.
 */
data class SignedOutInfo(
    val lastEmail: String? = null,
    /** True when the session ended rather than the user signing out. */
    val sessionEnded: Boolean = false,
)
