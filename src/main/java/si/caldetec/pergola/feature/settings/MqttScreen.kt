/*
 * Shows and edits one controller's MQTT broker settings. All data comes from MqttViewModel's state
 * flow, and every user action is passed back through one of its methods. Each edit goes to a
 * setter such as setHost, and the screen redraws from the new state that comes back. Fields and
 * the controller picker are disabled while the model reports saving, and the text fields also
 * while it reports loading. The save button depends on the model's canSave flag, and any result
 * message the model sets is shown under it.
 */
package si.caldetec.pergola.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

/**
 * onBack runs only from the top bar's back arrow. The model defaults to the Hilt-scoped instance
 * for this navigation entry, so a test or preview can pass its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MqttScreen(
    onBack: () -> Unit,
    model: MqttViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers a
    // recomposition of the whole form.
    val state by model.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.mqtt_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = stringResource(R.string.mqtt_help),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The picker appears only with two or more controllers; with zero or one there is
            // nothing to choose, so the section is skipped entirely.
            if (state.controllers.size > 1) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.mqtt_controller_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each radio row keeps its selection in the model: the radio shows as selected
                // only when its id equals state.selectedId, so a tap has no visible effect until
                // select updates that field.
                state.controllers.forEach { controller ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.saving) { model.select(controller.id) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = controller.id == state.selectedId,
                            onClick = { model.select(controller.id) },
                            enabled = !state.saving,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = controller.name,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // This note is separate from the unreachable case: it appears only after loading has
            // finished, for a reachable controller that reports MQTT as not available.
            if (!state.available && !state.loading && state.reachable) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.mqtt_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(20.dp))

            InfoRow(
                label = stringResource(R.string.label_status),
                value = when {
                    // The order of these branches matters: a missing or unreachable controller is
                    // checked first. If state.connected is still true then, the row shows the
                    // unavailable text instead of on.
                    !state.hasController || !state.reachable -> stringResource(R.string.controller_unavailable)
                    state.connected -> stringResource(R.string.mqtt_on)
                    else -> stringResource(R.string.mqtt_off)
                },
            )

            // Retry is offered only when a controller exists but cannot be reached, and is hidden
            // while loading so a second request is not started on top of one in flight.
            if (state.hasController && !state.reachable && !state.loading) {
                TextButton(onClick = model::retry) { RetryLabel() }
            }

            Spacer(Modifier.height(12.dp))

            // The text fields are controlled: each shows the state's value and sends keystrokes to
            // the model. If a setter rejects or ignores input, the field does not change.
            OutlinedTextField(
                value = state.host,
                onValueChange = model::setHost,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.saving && !state.loading,
                label = { Text(stringResource(R.string.mqtt_host)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )

            // The port is held as text so partial or empty input can be shown; whether it is
            // usable is decided by the model and reported through portValid.
            OutlinedTextField(
                value = state.port,
                onValueChange = model::setPort,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.saving && !state.loading,
                label = { Text(stringResource(R.string.mqtt_port)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // The error line is drawn only while portValid is false and does not disable the
            // field, so the user can keep typing to correct it.
            if (!state.portValid) {
                Text(
                    text = stringResource(R.string.mqtt_port_invalid),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                )
            }

            OutlinedTextField(
                value = state.user,
                onValueChange = model::setUser,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.saving && !state.loading,
                label = { Text(stringResource(R.string.mqtt_user)) },
                singleLine = true,
            )

            // Visibility of the password is local UI state, not part of the model. It is kept
            // across recompositions by remember and starts hidden each time this screen enters
            // composition.
            var passwordVisible by remember { mutableStateOf(false) }
            // The field is masked by PasswordVisualTransformation unless toggled. The placeholder
            // is visible only while state.password is empty.
            OutlinedTextField(
                value = state.password,
                onValueChange = model::setPassword,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !state.saving && !state.loading,
                label = { Text(stringResource(R.string.mqtt_password)) },
                placeholder = { Text(stringResource(R.string.mqtt_password_unchanged)) },
                singleLine = true,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // Icon and description show the action a tap will perform: the crossed eye
                        // hides a visible password, and the open eye reveals a hidden one.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = stringResource(
                                if (passwordVisible) R.string.action_hide_password else R.string.action_show_password,
                            ),
                        )
                    }
                },
            )

            Spacer(Modifier.height(16.dp))
            // The button needs both canSave and not saving, so a save in flight cannot be started
            // again by a second tap.
            Button(
                onClick = model::save,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canSave && !state.saving,
            ) {
                if (state.saving) {
                    // Only the height is fixed, so the spinner fits the button's text line while
                    // the save runs.
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text(stringResource(R.string.action_save))
                }
            }

            // The message area takes no space when message is null, and the text appears as soon
            // as the model sets a value.
            state.message?.let { message ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Places a label on the left and its value on the right of a full-width row, with SpaceBetween
 * pushing them apart.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
