package ae.mimeren.ivi.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- Deep ocean palette — near-black pressure, bioluminescent cyan accent ---------------
val Abyss = Color(0xFF060B14)            // page background — the deep
val Trench = Color(0xFF0A101C)           // secondary background
val Surface1 = Color(0xFF0D1420)         // base surface
val Surface2 = Color(0xFF131C2B)         // raised surface
val Surface3 = Color(0xFF1A2537)         // highest surface
val Hairline = Color(0xFF223046)         // outlines

/**
 * Cyan also feeds status.info, accentBrush and haloBrush, so changing it shifts all of them.
 */
val Cyan = Color(0xFF22D3EE)             // primary bioluminescent accent
val CyanDim = Color(0xFF0E7490)          // primary container
val Azure = Color(0xFF3B82F6)            // secondary accent in the accent gradient
val Teal = Color(0xFF14B8A6)             // secondary ocean green

val Emerald = Color(0xFF34D399)          // healthy, all-good
val Amber = Color(0xFFFBBF24)            // warning
val Rose = Color(0xFFF87171)             // fault, critical, danger
val Violet = Color(0xFFA78BFA)           // tertiary accent

val TextPrimary = Color(0xFFE8EEF7)
val TextSecondary = Color(0xFF94A6BF)
val TextMuted = Color(0xFF5C6E88)

/** Extra roles that don't map onto [androidx.compose.material3.ColorScheme] cleanly. */
val LocalDolphinColors: ProvidableCompositionLocal<DolphinColors> = staticCompositionLocalOf { DolphinColors() }
