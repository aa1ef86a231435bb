/*
 * Robolectric Compose tests for the home tiles and the connection panel. Device properties are set
 * through DeviceState before showRoot, so the first snapshot reads them, and are changed later to
 * check that a refresh reads them again. Actions are checked through what they leave behind:
 * Settings.Global values, top bar titles, report text and stored preferences.
 */
package ae.mimeren.ivi

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = HEAD_UNIT)
class HomeConnectionTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true)).around(compose)

    /**
     * The panel scrolls, so items out of view may not be composed and can't be found until they
     * are scrolled to; onNode needs exactly one scrollable container on screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Tiles from the snapshot and licence state; fix runs restoreConnectivity; open goes to Connection. */
    @Test
    fun homeTilesFixAndOpen() {
        // With both APN slots disconnected, the data tile reads disconnected while the network
        // tile still reads connected.
        DeviceState.prop("net.lte.apn1.state", "disconnected")
        DeviceState.prop("net.lte.apn2.state", "disconnected")
        compose.showRoot()
        compose.awaitText(app.getString(R.string.state_connected)) // network
        compose.onNodeWithText(app.getString(R.string.state_disconnected)).assertExists() // data
        compose.onNodeWithText(app.getString(R.string.licence_inactive)).assertExists()

        compose.onNodeWithText(app.getString(R.string.action_restore)).performClick()
        // restoreConnectivity writes through Settings.Global (Robolectric's store here) before any shell fallback.
        compose.await { Settings.Global.getString(app.contentResolver, "data_roaming") == "1" }

        // The hint text belongs to the open-connection action, and the Connection top bar shows
        // that navigation happened.
        compose.onNodeWithText(app.getString(R.string.home_open_connection_hint)).performClick()
        compose.topBar(R.string.nav_connection).assertExists()
    }

    /** SIM identity, APN slots, cloud stack, refresh, restore report and dismiss, a saved toggle. */
    @Test
    fun connectionPanel() {
        DeviceState.prop("gsm.sim.operator.alpha", "Stub Carrier")
        compose.showRoot()
        compose.openRail(R.string.nav_connection)
        compose.awaitText("Stub Carrier")
        scrollTo("#3  TSP Control")
        compose.onNodeWithText("#1  Internet").assertExists()
        scrollTo("MQTT Session")

        // The property changes after the first render, so "Other Carrier" appears only if refresh
        // reads device state again.
        DeviceState.prop("gsm.sim.operator.alpha", "Other Carrier")
        scrollTo(app.getString(R.string.action_refresh))
        compose.onNodeWithText(app.getString(R.string.action_refresh)).performClick()
        scrollTo(app.getString(R.string.sim_identity))
        compose.awaitText("Other Carrier")

        scrollTo(app.getString(R.string.action_restore))
        compose.onNodeWithText(app.getString(R.string.action_restore)).performClick()
        // The restore report lists its steps, including "Restore 4G + Roaming" and "Wi-Fi
        // protection"; dismissing it removes the whole report.
        compose.awaitText("Restore 4G + Roaming")
        scrollTo(app.getString(R.string.action_dismiss))
        compose.onNodeWithText("Wi-Fi protection").assertExists()
        compose.onNodeWithText(app.getString(R.string.action_dismiss)).performClick()
        compose.onNodeWithText("Restore 4G + Roaming").assertDoesNotExist()

        scrollTo(app.getString(R.string.toggle_roaming))
        // The test taps the first toggleable node and then waits for keepRoamingOn to become
        // false, so that node must be the roaming switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        val prefs = DolphinApp.container(app).preferences
        // Flow.first suspends, so runBlocking reads the current stored value inside each polling
        // check.
        compose.await { !runBlocking { prefs.keepRoamingOn.first() } }
    }
}
