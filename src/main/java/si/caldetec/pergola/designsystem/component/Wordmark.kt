package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.theme.BrandText
import si.caldetec.pergola.designsystem.theme.Gold
import si.caldetec.pergola.designsystem.theme.GoldDark
import si.caldetec.pergola.designsystem.theme.GoldLight
import si.caldetec.pergola.designsystem.theme.Outfit

/** The full brand lockup: monogram over "MP·PERGOLA". */
@Composable
fun BrandWordmark(
    modifier: Modifier = Modifier,
    showMonogram: Boolean = true,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // spacedBy only adds space between children, so hiding the mark leaves no leading gap.
        if (showMonogram) {
            // No withGlow argument is passed, so this mark takes the default of true and gets the
            // bloom.
            MonogramMark(modifier = Modifier.size(72.dp))
        }
        Text(
            text = "MP·PERGOLA",
            color = BrandText,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Outfit,
            letterSpacing = 1.6.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** The small header lockup: compact monogram and the wordmark, side by side. */
@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    markSize: Dp = 28.dp,
    textSize: TextUnit = 17.sp,
    /** Radial gold bloom behind the monogram. */
    withGlow: Boolean = false,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This lockup's withGlow defaults to false, unlike MonogramMark's own default.
        MonogramMark(modifier = Modifier.size(markSize), withGlow = withGlow)
        Text(
            text = "MP·PERGOLA",
            color = BrandText,
            fontSize = textSize,
            fontWeight = FontWeight.Medium,
            fontFamily = Outfit,
            letterSpacing = 1.6.sp,
        )
    }
}

/**
 * The MP monogram coloured with the brand gold three-stop vertical gradient.
 * The mark is drawn first and then its own alpha is coloured with the gradient.
 */
@Composable
fun MonogramMark(
    modifier: Modifier = Modifier,
    /** Soft radial gold bloom behind the mark. */
    withGlow: Boolean = true,
) {
    val goldBrush = Brush.verticalGradient(listOf(GoldLight, Gold, GoldDark))
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (withGlow) {
            // This sits before the Image in the Box, so the glow draws behind the mark.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The radius is 0.62 × the smaller side. For a 72.dp box that is about 44.6.dp,
                // more than the 36.dp half-width, so the fading bloom reaches past the box edges
                // unless a parent clips it.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Gold.copy(alpha = 0.22f), Gold.copy(alpha = 0f)),
                        center = center,
                        radius = size.minDimension * 0.62f,
                    ),
                    radius = size.minDimension * 0.62f,
                    center = center,
                )
            }
        }
        // The drawable is tinted white, so the alpha channel is the mark's coverage.
        // Colour exactly that coverage with the gold brush via an offscreen SrcIn draw.
        Image(
            painter = painterResource(R.drawable.ic_mp_mark),
            contentDescription = stringResource(R.string.cd_brand_logo),
            // A slight inset keeps the letters from touching the edges.
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Draw order matters. The mark must be in the layer first, because SrcIn keeps
                    // the gradient only where pixels already exist. Drawing the rect first, or
                    // alone, would leave the gold with nothing to mask against.
                    drawContent()
                    // The rect covers the padded image area, so the gradient runs from GoldLight
                    // at the top of that area to GoldDark at the bottom. It is not fitted to the
                    // letter shapes.
                    drawRect(brush = goldBrush, blendMode = BlendMode.SrcIn)
                },
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}
