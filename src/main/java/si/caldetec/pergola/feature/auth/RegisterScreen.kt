/*
 * Renders the registration flow from RegisterViewModel's state in one scrolling, centred column.
 * The column shows either the sign-up form or, once state.sent is true, the confirmation view.
 * Field edits, the create button and the resend button call straight into the view model. The view
 * model validates, runs the request and writes loading, sent, resending and error back into the
 * state read here. The screen keeps only one value of its own, the shared reveal flag, and either
 * view leaves through onDone.
 */
package si.caldetec.pergola.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.feature.provisioning.PasswordVisibilityIcon

/**
 * Creates a cloud account. Once the view model reports it sent, the form gives way to "check your
 * email", from where the verification email can be sent again; [onDone] goes back to sign-in.
 */
@Composable
fun RegisterScreen(
    onDone: () -> Unit,
    model: RegisterViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so new state is read only while the screen is at least
    // started; each new RegisterUiState recomposes the column.
    val state by model.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // sent only turns true after a successful register call, and the view model never sets it
        // back, so from then on the form is no longer shown.
        if (state.sent) {
            Text(stringResource(R.string.register_check_email_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.register_check_email_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // Disabled while a resend runs, and resend() also returns early then, so a double tap
            // sends one request; it goes to the email still held in state from the form.
            OutlinedButton(onClick = model::resend, modifier = Modifier.fillMaxWidth(), enabled = !state.resending) {
                Text(stringResource(R.string.register_resend))
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.register_back_to_sign_in))
            }
        } else {
            Text(
                text = stringResource(R.string.register_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // Every field is disabled while loading, so the form cannot be edited while the
            // request runs; each edit also clears the error in the view model.
            OutlinedTextField(
                value = state.name,
                onValueChange = model::onNameChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                label = { Text(stringResource(R.string.register_name)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.email,
                onValueChange = model::onEmailChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.loading,
                label = { Text(stringResource(R.string.login_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // One reveal toggle serves both password fields, so they are compared as seen.
            val reveal = remember { mutableStateOf(false) }
            // Both password fields get this same choice, so one press of the toggle shows or hides
            // both at once.
            val transformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation()
            OutlinedTextField(
                value = state.password,
                onValueChange = model::onPasswordChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.loading,
                label = { Text(stringResource(R.string.register_password)) },
                singleLine = true,
                visualTransformation = transformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { reveal.value = !reveal.value }) { PasswordVisibilityIcon(reveal) }
                },
            )
            // This field has no icon of its own. The reveal flag is remembered inside the form
            // branch, so it is dropped once the view switches to sent.
            OutlinedTextField(
                value = state.confirm,
                onValueChange = model::onConfirmChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.loading,
                label = { Text(stringResource(R.string.register_confirm)) },
                singleLine = true,
                visualTransformation = transformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(16.dp))
            // Disabled while loading, matching the early return in register(); a press that fails
            // validation only sets the error and never enters loading.
            Button(onClick = model::register, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) {
                // The spinner replaces the label, held to 18 dp high so the button does not grow
                // to the indicator's default size.
                if (state.loading) {
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text(stringResource(R.string.register_create_account))
                }
            }
            Spacer(Modifier.height(12.dp))
            // Leaves without registering, through the same onDone as the back button of the sent
            // view.
            TextButton(onClick = onDone) { Text(stringResource(R.string.register_have_account)) }
        }
        // The same line carries form errors and a failed resend.
        state.error?.let { error ->
            Spacer(Modifier.height(8.dp))
            // Drawn below either view; the next field edit clears the error in the view model, and
            // this line then disappears.
            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
