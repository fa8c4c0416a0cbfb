package si.caldetec.pergola.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.AccountNotice
import si.caldetec.pergola.designsystem.component.AppUpdateNotice
import si.caldetec.pergola.designsystem.component.BrandWordmark

/**
 * App entry screen.
 *
 * Entries:
 * - **Set up your device**
 * - **Control a pergola on this network**
 * - **Cloud account**
 * - **Own server**
 * Below: the running app version and, when available, an update notice.
 */
@Composable
fun WelcomeScreen(
    onSetUpDevice: () -> Unit,
    onControl: () -> Unit,
    onCloudLogin: () -> Unit,
    onAdvanced: () -> Unit,
    model: AppUpdateViewModel = hiltViewModel(),
) {
    // Available app update, or null when there is none.
    val updateState = model.update.collectAsStateWithLifecycle()
    // When the session has ended, the last signed-in email and a sign-in-again notice appear
    // above the actions.
    val signedOutState = model.signedOutInfo.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark()
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.welcome_tagline),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // With the notice, it sits between two 24dp gaps. Without it, a single 48dp gap keeps the
        // same spacing between the tagline and the buttons.
        if (signedOutState.value.sessionEnded) {
            Spacer(Modifier.height(24.dp))
            // "Sign in again" reuses the cloud-login callback, so it opens the same flow as the
            // cloud account button.
            AccountNotice(
                sessionEnded = true,
                email = signedOutState.value.lastEmail,
                prominent = true,
                onSignInAgain = onCloudLogin,
            )
            Spacer(Modifier.height(24.dp))
        } else {
            Spacer(Modifier.height(48.dp))
        }
        // Primary action — set up a device.
        Button(onClick = onSetUpDevice, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_set_up_device))
        }
        Spacer(Modifier.height(12.dp))
        // Control a pergola on this network.
        OutlinedButton(onClick = onControl, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_control_now))
        }
        Spacer(Modifier.height(24.dp))
        // Cloud account login.
        TextButton(onClick = onCloudLogin) {
            Text(stringResource(R.string.welcome_sign_in_optional))
        }
        // Own server.
        TextButton(onClick = onAdvanced) { Text(stringResource(R.string.action_advanced)) }
        // Running app version; hidden when it cannot be read.
        val context = LocalContext.current
        // The version is read once and kept across recompositions. It cannot change while the app
        // is running, so there is no key to invalidate it.
        val appVersion = remember {
            // A failed package lookup or a null versionName both become an empty string. The check
            // below then hides the version label instead of showing a blank value.
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull().orEmpty()
        }
        if (appVersion.isNotEmpty()) {
            Text(
                text = stringResource(R.string.app_version_label, appVersion),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Update notice — only rendered when an update is available.
        val update = updateState.value
        // The state value is copied into a local first, so the null check smart-casts it. Its
        // fields are then read from one snapshot.
        if (update != null) {
            Spacer(Modifier.height(12.dp))
            AppUpdateNotice(latest = update.latest, url = update.url, required = update.required)
        }
    }
}
