package si.caldetec.pergola.feature.auth

/** The reset-link form; [sent] once the request was accepted. A null error means no message. */
data class ForgotPasswordUiState(
    val email: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val sent: Boolean = false,
)
