package si.caldetec.pergola.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.R

/** Brand face of the wordmark, display and headline styles. */
val Outfit = FontFamily(Font(R.font.outfit_variable))
private val Manrope = FontFamily(Font(R.font.manrope_variable))
private val SpaceGrotesk = FontFamily(Font(R.font.space_grotesk_variable))

private val Base = Typography()

/** Material type scale: Outfit for display and headlines, Manrope for everything else. */
val PergolaTypography = Typography(
    displayLarge = Base.displayLarge.copy(fontFamily = Outfit),
    displayMedium = Base.displayMedium.copy(fontFamily = Outfit),
    displaySmall = Base.displaySmall.copy(fontFamily = Outfit),
    headlineLarge = Base.headlineLarge.copy(fontFamily = Outfit),
    headlineMedium = Base.headlineMedium.copy(fontFamily = Outfit),
    headlineSmall = Base.headlineSmall.copy(fontFamily = Outfit),
    titleLarge = Base.titleLarge.copy(fontFamily = Manrope),
    titleMedium = Base.titleMedium.copy(fontFamily = Manrope),
    titleSmall = Base.titleSmall.copy(fontFamily = Manrope),
    bodyLarge = Base.bodyLarge.copy(fontFamily = Manrope),
    bodyMedium = Base.bodyMedium.copy(fontFamily = Manrope),
    bodySmall = Base.bodySmall.copy(fontFamily = Manrope),
    labelLarge = Base.labelLarge.copy(fontFamily = Manrope),
    labelMedium = Base.labelMedium.copy(fontFamily = Manrope),
    labelSmall = Base.labelSmall.copy(fontFamily = Manrope),
)

// Plain vals, not @Composable: status text is measured inside remember {}.

/** Large value readout on the control cards (position, brightness). */
val pergolaReadoutValue = TextStyle(
    fontFamily = SpaceGrotesk, fontWeight = FontWeight.Medium, fontSize = 20.sp, fontFeatureSettings = "tnum",
)

/** Small fixed-width number beside a slider. */
val pergolaNumericCaption = TextStyle(fontFamily = SpaceGrotesk, fontSize = 12.sp, fontFeatureSettings = "tnum")

/** One-line status under a device name in a list row. */
val pergolaStatusText = TextStyle(fontFamily = Manrope, fontSize = 13.sp, lineHeight = 18.sp)
