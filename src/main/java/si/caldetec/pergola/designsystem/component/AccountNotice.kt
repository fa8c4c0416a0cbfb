/*
 * Picks the notice text from two flags, then draws either a compact layout or a panel. The text
 * follows sessionEnded first. When it is false, email is ignored and prominent chooses between two
 * signed-out strings. When it is true, a null or blank email chooses the variant without a name.
 * Both layouts wire the same onSignInAgain callback to their button.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.PergolaSpacing
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary

/**
 * Tells the user they're signed out: after an ended session (naming [email] when known) or
 * after signing out. [prominent] puts it in a panel with a sign-in button; otherwise it's one
 * quiet line with a text button.
 */
@Composable
fun AccountNotice(
    sessionEnded: Boolean,
    email: String?,
    prominent: Boolean,
    onSignInAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order matters: sessionEnded is tested first, so email only counts after an ended
    // session. For example, email = "  " with sessionEnded = true gives the no-email string,
    // because isNullOrBlank treats whitespace as blank.
    val text = when {
        !sessionEnded -> stringResource(if (prominent) R.string.account_signed_out_text else R.string.account_signed_out_quiet)
        email.isNullOrBlank() -> stringResource(R.string.account_session_ended_text_noemail)
        else -> stringResource(R.string.account_session_ended_text, email)
    }
    // The quiet layout shows no title and returns early, so the panel below is drawn only when
    // prominent is true.
    if (!prominent) {
        Column(modifier) {
            Text(text, color = brandTextSecondary, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onSignInAgain) { Text(stringResource(R.string.action_sign_in)) }
        }
        return
    }
    PergolaPanel(modifier.fillMaxWidth(), contentPadding = PaddingValues(PergolaSpacing.cardPadding)) {
        Column {
            // The title depends on sessionEnded alone; the body text under it was already chosen
            // above.
            Text(
                stringResource(if (sessionEnded) R.string.account_session_ended_title else R.string.account_signed_out_title),
                color = brandText,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(text, color = brandTextSecondary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            PergolaButton(stringResource(R.string.action_sign_in), onSignInAgain, Modifier.fillMaxWidth())
        }
    }
}
