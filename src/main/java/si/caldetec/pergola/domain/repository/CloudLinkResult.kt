/*
 * Outcome of a cloud link attempt, returned by link and linkDuringSetup of CloudLinkRepository.
 * Only Linked and Pending carry data, and either may lack a site id because siteId is nullable.
 */
package si.caldetec.pergola.domain.repository

sealed interface CloudLinkResult {
    data class Linked(val siteId: String?, val newlyLinked: Boolean) : CloudLinkResult

    data object LinkedElsewhere : CloudLinkResult

    data object NotSignedIn : CloudLinkResult

    data object NotAllowed : CloudLinkResult

    data class Pending(val siteId: String?, val firmwareTooOld: Boolean) : CloudLinkResult

    data object Refused : CloudLinkResult

    data object TooManyAttempts : CloudLinkResult

    data object ControllerUnreachable : CloudLinkResult

    data object CloudUnreachable : CloudLinkResult

    data object Failed : CloudLinkResult

    data object Unsupported : CloudLinkResult
}
