/*
 * Builds the app's theme entry point by mapping the palette constants onto a Material 3 dark
 * colour scheme, then pairing it with a rounded shape scale and typography for MaterialTheme.
 * Colour roles with no Material slot travel separately through LocalDolphinColors. Wrapping
 * content in DolphinTheme makes both MaterialTheme values and Dolphin.colors resolve for its
 * descendants.
 */
package ae.mimeren.ivi.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp

/**
 * Any role not named here keeps its darkColorScheme default rather than a palette colour.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Cyan,
    onPrimary = Abyss,
    primaryContainer = CyanDim,
    onPrimaryContainer = TextPrimary,
    secondary = Teal,
    onSecondary = Abyss,
    tertiary = Violet,
    onTertiary = Abyss,
    background = Abyss,
    onBackground = TextPrimary,
    surface = Surface1,
    onSurface = TextPrimary,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextSecondary,
    error = Rose,
    onError = Abyss,
    outline = Hairline,
    outlineVariant = Hairline,
    scrim = Abyss,
    surfaceContainer = Surface2,
    surfaceContainerHigh = Surface3,
)

/** Rounded corner scale from 8dp up to 32dp. */
val DolphinShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun DolphinTheme(content: @Composable () -> Unit) {
    // DolphinColors is a data class built entirely from defaults, so this provides the same values
    // as the local's fallback.
    CompositionLocalProvider(LocalDolphinColors provides DolphinColors()) {
        MaterialTheme(
            colorScheme = DarkScheme,
            shapes = DolphinShapes,
            typography = dolphinTypography,
            content = content,
        )
    }
}
