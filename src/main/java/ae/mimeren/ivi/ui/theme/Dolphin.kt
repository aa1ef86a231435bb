package ae.mimeren.ivi.ui.theme

import androidx.compose.runtime.Composable

/** Static access to the theme surface that has no Material 3 home. Prefer this over `LocalDolphinColors.current`. */
object Dolphin {
    /**
     * Outside DolphinTheme this falls back to a default DolphinColors().
     */
    val colors: DolphinColors
        @Composable get() = LocalDolphinColors.current
}
