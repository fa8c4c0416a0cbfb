/*
 * Renders ForgotPasswordViewModel's state as one of two layouts: the form while sent is false, and
 * a confirmation with a back button afterwards. Typing goes to onEmailChange, which also clears
 * any error. The send button calls send. While loading, both the field and the button are
 * disabled, and a spinner replaces the label. The screen keeps no state of its own and leaves only
 * when the confirmation's button calls onDone.
 */
package si.caldetec.pergola.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R

/** Asks for a password-reset link; once it is sent, [onDone] goes back to sign-in. */
@Composable
fun ForgotPasswordScreen(
    onDone: () -> Unit,
    model: ForgotPasswordViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen is below STARTED and resumes with the latest state when
    // it comes back.
    val state by model.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Nothing in the view model resets sent to false, so once the confirmation shows, the form
        // does not return for this view model.
        if (state.sent) {
            Text(text = stringResource(R.string.forgot_sent), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(24.dp))
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.register_back_to_sign_in))
            }
        } else {
            Text(
                text = stringResource(R.string.forgot_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // Disabled while loading so the address can't be edited while its request is in
            // flight.
            OutlinedTextField(
                value = state.email,
                onValueChange = model::onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                label = { Text(stringResource(R.string.login_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // Present only while the view model holds an error; the next keystroke clears it.
            state.error?.let { error ->
                Spacer(Modifier.height(8.dp))
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            // Disabled during loading, and send() also returns early when loading, so a double tap
            // can't start a second request.
            Button(onClick = model::send, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) {
                if (state.loading) {
                    // The 18 dp height keeps the spinner inside the button instead of letting it
                    // grow the button.
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text(stringResource(R.string.forgot_send_link))
                }
            }
        }
    }
}
