/*
 * Checks that under DolphinTheme the HealthState entries, in declaration order, take the theme's
 * ok, warn, bad, idle and info status colours, and that these five colours all differ.
 */
package ae.mimeren.ivi.ui

import ae.mimeren.ivi.CleanState
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.DolphinTheme
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HealthStateTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * RuleChain makes CleanState the outer rule, so its setup runs before the compose rule starts
     * the host activity and its cleanup runs after that rule ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true)).around(compose)

    @Test
    fun eachHealthTakesItsOwnStatusColour() {
        var shown = emptyList<Color>()
        var expected = emptyList<Color>()
        compose.setContent {
            DolphinTheme {
                shown = HealthState.entries.map { it.color() }
                val s = Dolphin.colors.status
                expected = listOf(s.ok, s.warn, s.bad, s.idle, s.info)
            }
        }
        compose.waitForIdle()
        assertEquals(expected, shown)
        // Equal lists alone would pass if two status colours were identical; this also requires
        // five distinct colours.
        assertEquals(5, shown.toSet().size)
    }
}
