package si.caldetec.pergola.designsystem.component

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.segmentRail

/**
 * The brand slider over 0..100 (percent). Callers keep the draft value themselves and send it
 * from [onValueChangeFinished], so a drag sends one command, not one per frame.
 */
@Composable
fun PergolaSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onValueChangeFinished: (() -> Unit)? = null,
    enabled: Boolean = true,
    thumbColor: Color = gold,
    activeTrackColor: Color = gold,
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        valueRange = 0f..100f,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(
            thumbColor = thumbColor,
            activeTrackColor = activeTrackColor,
            inactiveTrackColor = segmentRail,
        ),
    )
}

/** Disabled placeholder for a value that isn't known: an empty rail with no thumb. */
@Composable
fun PergolaSliderUnknown(modifier: Modifier = Modifier) {
    Slider(
        value = 0f,
        onValueChange = {},
        modifier = modifier,
        enabled = false,
        valueRange = 0f..100f,
        colors = SliderDefaults.colors(
            disabledThumbColor = Color.Transparent,
            disabledInactiveTrackColor = brandBorder,
        ),
    )
}
