package si.caldetec.pergola.designsystem.theme

// Lowercase twins of the tokens in Color.kt and Type.kt, under the names the components import.
// Plain vals, so Canvas, graphicsLayer and remember blocks can read them. They live in their own
// file: a val gold beside val Gold would clash on the JVM (both compile to getGold).

val amber = Amber
val brandBg = BrandBg
val brandBgWarm = BrandBgWarm
val brandBorder = BrandBorder
val brandDanger = BrandDanger
val brandOk = BrandOk
val brandSurface = BrandSurface
val brandSurface2 = BrandSurface2
val brandText = BrandText
val brandTextMuted = BrandTextMuted
val brandTextSecondary = BrandTextSecondary
val dangerContainer = DangerContainer
val gold = Gold
val goldDark = GoldDark
val goldLight = GoldLight
val iconRest = IconRest
val neutral = Neutral
val onGold = OnGold
val segmentActive = SegmentActive
val segmentRail = SegmentRail
val successContainer = SuccessContainer
val outfit = Outfit
