package si.caldetec.pergola.feature.sites

/** State for the "Create a site" flow: the user only provides a name. */
data class CreateSiteUiState(
    val name: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
