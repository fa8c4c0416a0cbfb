package si.caldetec.pergola.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import si.caldetec.pergola.domain.model.TransportMode

/** Which way a card's commands travel: the local network or the cloud. */
@Composable
fun TransportBadge(mode: TransportMode, modifier: Modifier = Modifier) {
    ConnectionStatus(if (mode == TransportMode.LOCAL) ConnectionState.LOCAL else ConnectionState.CLOUD, modifier)
}
