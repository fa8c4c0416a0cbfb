/*
 * Renders a pill-shaped badge for a ConnectionState: a colored dot followed by a text label. The
 * state is first mapped to a dot color and a label, using the caller's label when one is given and
 * a string resource otherwise. Both are then laid out in a rounded, bordered row. The private Dot
 * helper draws the circle, and the text is dimmed only for OFFLINE.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandDanger
import si.caldetec.pergola.designsystem.theme.brandOk
import si.caldetec.pergola.designsystem.theme.brandSurface2
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.neutral

@Composable
fun ConnectionStatus(
    state: ConnectionState,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    // The when has no else branch, so every new ConnectionState value needs its own case here.
    // CLOUD and CONNECTING share the gold dot and differ only in text, and stringResource is read
    // only when label is null.
    val (color, text) = when (state) {
        ConnectionState.LOCAL -> brandOk to (label ?: stringResource(R.string.conn_local))
        ConnectionState.CLOUD -> gold to (label ?: stringResource(R.string.conn_cloud))
        ConnectionState.CONNECTING -> gold to (label ?: stringResource(R.string.conn_connecting))
        ConnectionState.OFFLINE -> neutral to (label ?: stringResource(R.string.conn_offline))
        ConnectionState.ERROR -> brandDanger to (label ?: stringResource(R.string.conn_error))
    }
    // Clip comes before background so the fill follows the same 50 percent rounded shape the
    // border draws, and padding comes last so it insets the content inside that border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(brandSurface2)
            .border(BorderStroke(1.dp, brandBorder), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(color)
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = if (state == ConnectionState.OFFLINE) brandTextSecondary else brandText,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Draws a fixed 9 dp circle filled with the state's color.
 */
@Composable
private fun Dot(color: Color) {
    Box(
        Modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(color),
    )
}
