package si.caldetec.pergola.feature.auth

/**
 * The sign-in form and its outcome; a null error means no message is shown. [isStaff] is set only
 * by a successful password sign-in.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val signedIn: Boolean = false,
    val isStaff: Boolean = false,
    val sessionEnded: Boolean = false,
)
