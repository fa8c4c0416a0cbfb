package si.caldetec.pergola.domain.repository

/** The signed-in user's role; [UNKNOWN] when missing or unrecognised. */
enum class UserRole { INSTALLER, OWNER, MEMBER, UNKNOWN }
