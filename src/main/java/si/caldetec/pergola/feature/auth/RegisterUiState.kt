/*
 * Immutable registration form state, holding field values, loading and error, plus sent and
 * resending flags.
 */
package si.caldetec.pergola.feature.auth

data class RegisterUiState(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val confirm: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val sent: Boolean = false,
    val resending: Boolean = false,
)
