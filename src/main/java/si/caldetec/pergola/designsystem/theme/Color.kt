/*
 * Declares the brand palette as Compose colour constants written as 0xAARRGGBB, which the theme
 * maps onto Material3 colour-scheme roles. Several names are aliases of others, so changing a base
 * value such as Gold or Amber also changes every alias that points to it.
 */
package si.caldetec.pergola.designsystem.theme

import androidx.compose.ui.graphics.Color

// ── Core surfaces ──
val BrandBg = Color(0xFF0B0B0C)              // page canvas; near-black, not pure black
val BrandBgWarm = Color(0xFF141210)
val BrandSurfaceLow = Color(0xFF111113)
val BrandSurface = Color(0xFF17171A)
val BrandSurface2 = Color(0xFF202024)
val BrandSurfaceWarm = Color(0xFF292720)
val BrandSurfaceBright = Color(0xFF343128)
val BrandBorder = Color(0xFF2A2A31)
val BrandOutline = Color(0xFF81796B)
val Gold = Color(0xFFD4AF37)
val GoldLight = Color(0xFFF0D27A)
val GoldDark = Color(0xFF9E7C23)
val GoldPressed = Color(0xFFC39A2E)
val Amber = Color(0xFFE0A800)
/**
 * Alias of Amber, so IconLed below follows any change to Amber.
 */
val BrandAmber = Amber
val GoldContainer = Color(0xFF302819)
val NeutralContainer = Color(0xFF1F1F25)
val CloudContainer = Color(0xFF24221D)
val GoldTintContainer = Color(0xFF332B16)
val BrandText = Color(0xFFF0EDE6)
val BrandTextSecondary = Color(0xFFA6A6AC)
val BrandTextMuted = Color(0xFF8C8C92)
val BrandDanger = Color(0xFFE5484D)
val DangerContainer = Color(0xFF38191D)
val OnDangerContainer = Color(0xFFFFB3B5)
val BrandOk = Color(0xFF3DD68C)
val SuccessContainer = Color(0xFF10291F)
val Neutral = Color(0xFF53535B)
val Tertiary = Color(0xFFB3ADA1)
val InversePrimary = Color(0xFF705600)

// Text on Gold.
val OnGold = Color(0xFF0B0B0C)

// State iconography colours.
val IconShade = Gold
val IconRoof = GoldLight
val IconLed = BrandAmber
val IconRest = Color(0xFFC9C7C0)

// Position rail.
val SegmentRail = BrandSurface2
/**
 * Gold's RGB with alpha 0x33, about 20% opacity (51/255), so the active segment tints whatever
 * lies beneath it instead of painting opaque gold.
 */
val SegmentActive = Color(0x33D4AF37)
val StopRest = BrandTextSecondary
/**
 * Same value as BrandDanger, which the theme also uses as its error colour.
 */
val StopActive = BrandDanger
