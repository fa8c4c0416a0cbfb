package si.caldetec.pergola.domain.repository

/** The signed-in identity, as far as the client needs it. */
data class UserProfile(
    val userId: String,
    val email: String?,
    val role: UserRole,
)
