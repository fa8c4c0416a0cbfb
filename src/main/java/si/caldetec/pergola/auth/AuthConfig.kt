package si.caldetec.pergola.auth

/**
 * App-wide auth settings: issuer, client id, redirect URI and the requested scopes.
 */
data class AuthConfig(
    val issuer: String = "https://idp.example/auth",
    val clientId: String = "your-client-id",
    val redirectUri: String = "pergola://auth",
    val scopes: List<String> = listOf(
        "openid", "profile", "email", "offline_access", "sites.control",
    ),
)
