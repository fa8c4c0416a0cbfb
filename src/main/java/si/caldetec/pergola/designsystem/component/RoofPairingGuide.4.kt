package si.caldetec.pergola.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.caldetec.pergola.designsystem.theme.BrandBg

// Small pill-shaped ON/OFF indicator for a roof light; a bulb icon is drawn when the light is on.
@Composable
private fun RoofLightPill(isOn: Boolean) {
    // CircleShape on a 43x23dp box rounds the short ends fully, into 11.5dp radii, which gives the
    // pill outline.
    Row(
        modifier = Modifier
            .size(width = 43.dp, height = 23.dp)
            .clip(CircleShape)
            .background(BrandBg.copy(alpha = 0.09f))
            .border(1.dp, BrandBg.copy(alpha = 0.18f), CircleShape),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The pill keeps a fixed width, so when off the centred "OFF" text alone fills the same
        // space.
        if (isOn) {
            Canvas(modifier = Modifier.size(11.dp)) {
                val tint = BrandBg.copy(alpha = 0.6f)
                val bulbCenter = Offset(size.width / 2.0f, size.height * 0.36f)
                // The stem starts at 0.61 of the height, which is 0.36 + 0.25, so it meets the
                // bottom of the ring. At 11dp the ring has a 2.75dp radius around y ≈ 3.96dp, and
                // the stem runs from about 6.71dp to 9.13dp.
                drawCircle(tint, size.width * 0.25f, bulbCenter, style = Stroke(1.dp.toPx()))
                drawLine(tint, Offset(bulbCenter.x, size.height * 0.61f), Offset(bulbCenter.x, size.height * 0.83f), 2.dp.toPx(), cap = StrokeCap.Round)
            }
        }
        val s = if (isOn) "ON" else "OFF"
        Text(text = s, color = BrandBg.copy(alpha = 0.62f), fontSize = 8.sp, fontWeight = FontWeight.SemiBold)
    }
}
