package si.caldetec.pergola.domain.model

/**
 * Default URLs and OIDC settings for the Pergola cloud.
 */
object CloudEndpoint {
    /** Base URL for the cloud. */
    const val BASE_URL: String = "https://api.example"

    /** Base URL for the cloud REST API; currently the same host as [BASE_URL]. */
    const val API_BASE_URL: String = "https://api.example"

    /** OIDC issuer. */
    const val OIDC_ISSUER: String = "https://api.example/auth"

    /** Public OIDC client id (no client secret). */
    const val OIDC_CLIENT_ID: String = "YOUR_OIDC_CLIENT_ID"

    /** Custom-scheme redirect URI used after OIDC sign-in. */
    const val OIDC_REDIRECT_URI: String = "pergola://auth"

    /** Whether OIDC sign-in is used. */
    const val OIDC_ENABLED: Boolean = false
}
