/*
 * Builds one fixed dark Material3 colour scheme from the palette constants. PergolaTheme installs
 * it through MaterialTheme, together with the shared shapes and typography, for all content below.
 * The darkTheme parameter is never read, so a light system setting changes nothing. The scheme is
 * a top-level value created once, not rebuilt on each composition.
 */
package si.caldetec.pergola.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Several roles reuse the same constant. For example, surface, surfaceContainer and surfaceDim all
 * map to BrandSurface, and OnGold is the content colour on primary, tertiary and error backgrounds
 * alike.
 */
private val BrandDarkColors = darkColorScheme(
    primary = Gold,
    onPrimary = OnGold,
    primaryContainer = GoldContainer,
    onPrimaryContainer = GoldLight,
    inversePrimary = InversePrimary,
    secondary = GoldLight,
    onSecondary = OnGold,
    secondaryContainer = NeutralContainer,
    onSecondaryContainer = BrandText,
    tertiary = Tertiary,
    onTertiary = OnGold,
    tertiaryContainer = CloudContainer,
    onTertiaryContainer = BrandText,
    background = BrandBg,
    onBackground = BrandText,
    surface = BrandSurface,
    onSurface = BrandText,
    surfaceVariant = BrandSurface2,
    onSurfaceVariant = BrandTextSecondary,
    surfaceTint = Gold,
    inverseSurface = BrandText,
    inverseOnSurface = BrandSurface,
    outline = BrandOutline,
    outlineVariant = BrandBorder,
    error = BrandDanger,
    onError = OnGold,
    errorContainer = DangerContainer,
    onErrorContainer = OnDangerContainer,
    scrim = Color.Black,
    surfaceBright = BrandSurfaceBright,
    surfaceContainerHigh = BrandSurface2,
    surfaceContainerHighest = BrandSurfaceWarm,
    surfaceContainer = BrandSurface,
    surfaceContainerLow = BrandSurfaceLow,
    surfaceDim = BrandSurface,
    surfaceContainerLowest = BrandBg,
)

/** The only Pergola palette: the dark brand scheme is applied whatever [darkTheme] says. */
@Composable
fun PergolaTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the colours, shapes and typography are overridden here.
    MaterialTheme(
        colorScheme = BrandDarkColors,
        shapes = PergolaShapes,
        typography = PergolaTypography,
        content = content,
    )
}
