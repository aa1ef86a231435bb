/*
 * Opens the Tweaks screen in DolphinRoot and checks that the first switch starts
 * ModemWatchdogService. It also checks that the vehicle card shows the model from the fresh device
 * state. Robolectric records started services instead of running them, so the test inspects the
 * shadow's queue.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.service.ModemWatchdogService
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = HEAD_UNIT)
class TweaksTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true)).around(compose)

    /** The watchdog switch saves the flag and starts the service (which checks it); the vehicle card reads the props. */
    @Test
    fun watchdogSwitchAndVehicleCard() {
        compose.showRoot()
        compose.openRail(R.string.nav_tweaks)
        // The model name comes from the props file CleanState copied in, so its arrival shows the
        // screen has read the device state.
        compose.awaitText("IVI Stub Head Unit")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // peek leaves the intent queued, so the nextStartedService call below still returns it.
        compose.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ComponentName(app, ModemWatchdogService::class.java), shadowOf(app).nextStartedService.component)
    }
}
