package si.caldetec.pergola.feature.sites

/**
 * What the Account screen shows. Starts as signed-out.
 *
 * `lastEmail` is the last account that held a session.
 */
data class AccountUi(
    val signedIn: Boolean = false,
    val email: String? = null,
    val staff: Boolean = false,
    val lastEmail: String? = null,
    // Set when a sign-in that had been held was lost.
    val sessionEnded: Boolean = false,
)
