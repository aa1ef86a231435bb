/*
 * Groups the palette's status hues into one replaceable set, carried inside DolphinColors.
 */
package ae.mimeren.ivi.ui.theme

import androidx.compose.ui.graphics.Color

data class DolphinStatusColors(
    val ok: Color = Emerald,
    val warn: Color = Amber,
    val bad: Color = Rose,
    val idle: Color = TextMuted,
    val info: Color = Cyan,
)
