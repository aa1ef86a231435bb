package ae.mimeren.ivi.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Extra colour roles that don't map onto [androidx.compose.material3.ColorScheme] cleanly. */
data class DolphinColors(
    val abyss: Color = Abyss,
    val trench: Color = Trench,
    val surface1: Color = Surface1,
    val surface2: Color = Surface2,
    val surface3: Color = Surface3,
    val hairline: Color = Hairline,
    val textPrimary: Color = TextPrimary,
    val textSecondary: Color = TextSecondary,
    val textMuted: Color = TextMuted,
    val status: DolphinStatusColors = DolphinStatusColors(),
) {
    /** Brush for the signature cyan→azure accent gradient. */
    val accentBrush: Brush get() = Brush.horizontalGradient(listOf(Cyan, Azure))
    /** Vertical brush from the raised surface down to the base surface. */
    val cardBrush: Brush get() = Brush.verticalGradient(listOf(surface2, surface1))

    /** Soft radial cyan glow fading to transparent. */
    val haloBrush: Brush
        get() = Brush.radialGradient(
            colors = listOf(Cyan.copy(alpha = 0.16f), Color.Transparent),
            radius = 900f,
        )
}
