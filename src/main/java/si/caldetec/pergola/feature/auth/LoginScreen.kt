/*
 * Draws the sign-in form from LoginViewModel's state and forwards every input and button to it.
 * The view model reports progress through loading, error and signedIn, and fields and buttons are
 * disabled while loading. The identity-provider flow takes two steps. beginOidcLogin receives a
 * callback that starts the intent it is handed through an activity-result launcher. The result's
 * data then goes back through onAuthorizationResult. The screen leaves only through callbacks:
 * onLoggedIn from an effect once signedIn turns true, and onForgot or onRegister from the text
 * buttons.
 */
package si.caldetec.pergola.feature.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.LaunchedEffect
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
import si.caldetec.pergola.designsystem.component.BrandWordmark
import si.caldetec.pergola.feature.provisioning.PasswordVisibilityIcon

/**
 * Cloud sign-in with email and password, with links to create an account and to reset the
 * password. [onLoggedIn] runs once the view model reports a successful sign-in, with whether the
 * account is staff.
 */
@Composable
fun LoginScreen(
    onLoggedIn: (Boolean) -> Unit,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    model: LoginViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen is below STARTED and picks up the latest state when it
    // returns.
    val state by model.state.collectAsStateWithLifecycle()
    // The OIDC result comes back through the activity; a cancelled flow hands over null data.
    val oidcLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs for every result code, not just success; the view model receives the data intent
        // whatever the outcome.
        model.onAuthorizationResult(it.data)
    }

    // Keyed on signedIn, so the effect restarts only when that flag changes, and each true value
    // calls onLoggedIn with the isStaff read at that moment. A fresh composition while signedIn is
    // still true runs it again.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) onLoggedIn(state.isStaff)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark()
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.login_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shown above the form only when the view model reports that the last session ended.
        if (state.sessionEnded) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.login_session_ended),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Edits go straight to the view model; the field shows whatever email the state holds.
        OutlinedTextField(
            value = state.email,
            onValueChange = model::onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // Whether the password is shown lives only in composition and starts hidden.
        val reveal = remember { mutableStateOf(false) }
        // The visual transformation only changes how the text is drawn; state.password holds the
        // real characters either way.
        OutlinedTextField(
            value = state.password,
            onValueChange = model::onPasswordChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            enabled = !state.loading,
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { reveal.value = !reveal.value }) { PasswordVisibilityIcon(reveal) }
            },
        )
        // Present only while the view model holds an error message.
        state.error?.let { error ->
            Spacer(Modifier.height(8.dp))
            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
        // Disabled while loading so a sign-in in progress can't be started again from here.
        Button(onClick = model::signIn, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) {
            // The spinner takes the label's place while the request runs.
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Text(stringResource(R.string.login_sign_in_cloud))
            }
        }
        // The identity-provider sign-in is offered only when the view model enables it.
        if (model.oidcEnabled) {
            Spacer(Modifier.height(8.dp))
            // The lambda hands the launcher's launch to the view model, which supplies the intent
            // to start.
            OutlinedButton(
                onClick = { model.beginOidcLogin { oidcLauncher.launch(it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text(stringResource(R.string.action_sign_in_cloud))
            }
        }
        Spacer(Modifier.height(12.dp))
        // These links have no enabled flag, so they stay usable during loading and the user can
        // leave mid-request.
        TextButton(onClick = onForgot) { Text(stringResource(R.string.login_forgot_password)) }
        TextButton(onClick = onRegister) { Text(stringResource(R.string.login_create_account)) }
    }
}
