/*
 * Exercises the Settings and Licence screens end to end against the VendorServer process, which
 * CleanState(server = true) sets as the API base before the activity starts. Each check acts
 * through the UI, then polls the preferences DataStore or Robolectric's shadows. The screens save
 * through coroutines that finish only once the main looper idles. The licence test seeds a grant
 * before showRoot, so the Licence screen opens as Active.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.data.licence.DeviceIdentity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = HEAD_UNIT)
class SettingsLicenceTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true, server = true)).around(compose)

    /**
     * prefs reads the same DataStore that CleanState clears before each test.
     */
    private val prefs = DolphinApp.container(app).preferences
    private val deviceId = DolphinApp.container(app).licences.displayDeviceId

    /**
     * Scrolls the first scrollable container until a node with [text] is composed, because list
     * items off screen are not in the tree and cannot be clicked.
     */
    private fun click(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /** A toggle saved; licence card with the device ID and copy; update check and download; API base saved and cleared. */
    @Test
    fun settingsScreen() {
        compose.showRoot()
        compose.openRail(R.string.nav_settings)
        compose.awaitText(deviceId)
        // With cleared preferences, one click on the first toggle must leave the stored flag
        // false.
        compose.onAllNodes(isToggleable()).onFirst().performClick() // restore automatically
        // first() reads the current stored value; runBlocking is needed because await takes a
        // plain Boolean condition.
        compose.await { !runBlocking { prefs.autoRestoreOnBoot.first() } }

        click(app.getString(R.string.action_copy_device_id))
        assertEquals(deviceId, clipboardText)
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())

        click(app.getString(R.string.check_for_updates))
        // The server's release version name and code, as the update card formats them.
        compose.awaitText("v2.1.0 (3)")
        click(app.getString(R.string.download_update))
        assertEquals("https://example.com/releases/app-2.1.0.apk", shadowOf(app).nextStartedActivity.dataString)

        // Each pair is the text typed and the value that must be stored: the trailing slash is
        // stripped, and a blank entry clears the override to null.
        for ((typed, saved) in listOf("http://127.0.0.1:1/" to "http://127.0.0.1:1", " " to null)) {
            // The text field may be below the fold, so it is scrolled into the tree before its
            // contents are replaced.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
            compose.onNode(hasSetTextAction()).performTextReplacement(typed)
            click(app.getString(R.string.save))
            compose.await { runBlocking { prefs.apiBaseOverride.first() } == saved }
        }
    }

    /** Reachable from the rail with an Active licence; device ID; deactivate clears the grant; activation is refused. */
    @Test
    fun licenceScreen() {
        // Expiry in epoch seconds, one day ahead, so the grant counts as unexpired.
        val expiry = System.currentTimeMillis() / 1000 + 86_400
        // The grant is bound to this device's own fingerprint hash, so the app treats it as Active
        // rather than asking for a rebind.
        runBlocking { prefs.storeGrant("test-token", expiry, DeviceIdentity.of(app).fingerprintHash) }
        compose.showRoot()
        compose.openRail(R.string.nav_licence)
        compose.awaitText("active") // the status badge
        compose.onNodeWithText(deviceId).assertExists()

        click("Deactivate this head unit")
        // Deactivation must remove the stored token, not just change what the screen shows.
        compose.await { runBlocking { prefs.licenceToken.first() } == null }

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        click("Activate")
        // With the token gone, Activate sends the key to VendorServer, which refuses it; the
        // server's detail text is shown on screen.
        compose.awaitText("Request refused by the licence server stand-in")
    }
}
