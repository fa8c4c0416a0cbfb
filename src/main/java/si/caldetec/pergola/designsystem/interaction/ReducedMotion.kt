package si.caldetec.pergola.designsystem.interaction

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * True when the system/Settings.Global "Animation scale" is off (0.0). If the setting can't be
 * read, the default scale of 1.0 is assumed.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // Any failure reading the setting counts as the default scale 1.0, so motion stays on.
        val scale = runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
        }.getOrDefault(1f)
        // Only an exact 0 counts as reduced. A scale such as 0.5 still animates.
        scale == 0f
    }
}
