/*
 * Turns a cloud-link status into a single status line. cloudLinkText picks a localized string,
 * canRetry decides whether a retry action appears, and CloudLinkLine lays out an optional spinner,
 * the text and an optional retry button in a row. A phase in progress takes precedence over the
 * stored result, so a status carrying both shows the phase text. isProblem marks any result other
 * than Linked.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.repository.CloudLinkPhase
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.CloudLinkStatus

/**
 * Text for the cloud-link status: the phase in progress if there is one, otherwise the last
 * result. Returns null when there's nothing to show.
 */
@Composable
fun cloudLinkText(status: CloudLinkStatus?): String? {
    if (status == null) return null
    // The return inside let leaves cloudLinkText itself. For example, phase WRITING with result
    // Failed shows the writing text rather than the failure.
    status.phase?.let { phase ->
        return stringResource(
            when (phase) {
                CloudLinkPhase.CHECKING -> R.string.link_phase_checking
                CloudLinkPhase.REGISTERING -> R.string.link_phase_registering
                CloudLinkPhase.WRITING -> R.string.link_phase_writing
                CloudLinkPhase.WAITING -> R.string.link_phase_waiting
            },
        )
    }
    // Only reached when there is no phase. A null result then yields null, which makes
    // CloudLinkLine render nothing at all.
    return when (val result = status.result) {
        null -> null
        is CloudLinkResult.Linked -> stringResource(R.string.link_linked)
        is CloudLinkResult.Pending ->
            stringResource(
                if (result.firmwareTooOld) R.string.link_pending_old_fw else R.string.link_pending,
            )
        // These results are matched by equality as single values, whereas Linked and Pending are
        // matched by type; Pending also carries the firmwareTooOld flag that picks its string.
        CloudLinkResult.LinkedElsewhere -> stringResource(R.string.link_elsewhere)
        CloudLinkResult.NotSignedIn -> stringResource(R.string.link_not_signed_in)
        CloudLinkResult.NotAllowed -> stringResource(R.string.link_not_allowed)
        CloudLinkResult.ControllerUnreachable -> stringResource(R.string.link_controller_unreachable)
        CloudLinkResult.Unsupported -> stringResource(R.string.link_unsupported)
        CloudLinkResult.CloudUnreachable -> stringResource(R.string.link_cloud_unreachable)
        CloudLinkResult.Refused -> stringResource(R.string.link_refused)
        CloudLinkResult.TooManyAttempts -> stringResource(R.string.link_too_many)
        CloudLinkResult.Failed -> stringResource(R.string.link_failed)
    }
}

/** Whether the result can be retried: pending or a transient failure, with nothing in flight. */
fun CloudLinkStatus.canRetry(): Boolean =
    (result is CloudLinkResult.Pending ||
        result == CloudLinkResult.ControllerUnreachable ||
        result == CloudLinkResult.CloudUnreachable ||
        result == CloudLinkResult.TooManyAttempts ||
        result == CloudLinkResult.Failed) && !busy

/** Whether there's a result other than a successful link. */
val CloudLinkStatus.isProblem: Boolean
    get() = result != null && result !is CloudLinkResult.Linked

/**
 * The cloud-link status line. Renders nothing when there's no text to show; otherwise shows a
 * progress indicator while busy, the text, and a retry action for retryable results.
 */
@Composable
fun CloudLinkLine(
    status: CloudLinkStatus?,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The elvis return exits before any layout is emitted, so a null status, or one with neither
    // phase nor result, leaves no empty row behind.
    val text = cloudLinkText(status) ?: return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The safe call is still needed because status is typed nullable, even though a non-null
        // text implies a non-null status.
        if (status?.busy == true) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
            )
            // The gap is only added alongside the spinner, so when idle the text starts flush at
            // the left edge.
            Spacer(modifier = Modifier.width(8.dp))
        }
        // weight(1f) gives the text all remaining width, which pushes the retry button to the
        // row's end.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // A null onRetry hides the button even for retryable results. canRetry also requires busy
        // to be false, so the button disappears while work is in flight.
        if (onRetry != null && status != null && status.canRetry()) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
        }
    }
}
