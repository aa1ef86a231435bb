/*
 * Robolectric Compose test of the licence gate shown by MainActivity, with an English locale and
 * the licence server enabled through CleanState. The steps build on one another: copy the device
 * ID, open the purchase link, submit a refused code, submit a blank code, then store a grant and
 * reload. The absence of the tweaks navigation item shows the gate is shut, and its appearance
 * shows the gate is open.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.data.licence.DeviceIdentity
import ae.mimeren.ivi.ui.vm.DolphinViewModels
import ae.mimeren.ivi.ui.vm.OnboardingViewModel
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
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
class OnboardingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(locale = "en", server = true)).around(compose)

    /** Device ID, copy, buy link, a refused code keeps the gate shut, blank code prompt, reload re-reads the state. */
    @Test
    fun licenceOnboarding() {
        val licences = DolphinApp.container(app).licences
        compose.awaitText(licences.displayDeviceId)
        compose.onNodeWithText(app.getString(R.string.action_copy_device_id)).performClick()
        // Copying places the exact displayed ID on the clipboard and shows the "copied" toast.
        assertEquals(licences.displayDeviceId, clipboardText)
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText(app.getString(R.string.licence_open_telegram)).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(licences.telegramActivationUri(), opened.dataString)

        compose.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        compose.onNodeWithText(app.getString(R.string.licence_activate)).performClick()
        compose.awaitText("Request refused by the licence server stand-in")
        // The tweaks navigation item is still missing, which shows that the refused code left the
        // gate shut.
        compose.onNodeWithText(app.getString(R.string.nav_tweaks)).assertDoesNotExist()

        // Using the same activity and factory returns the OnboardingViewModel instance that is
        // already stored for this activity, so calls made here change what the screen shows.
        val gate = ViewModelProvider(compose.activity, DolphinViewModels.factory)[OnboardingViewModel::class.java]
        // A lone space counts as no code, and activating with it brings up the enter-code prompt.
        gate.onCodeChanged(" ")
        gate.activate()
        compose.awaitText("Enter the code the bot sent you")

        // A grant stored meanwhile: reloading finds the licence Active and the gate opens.
        val expiry = System.currentTimeMillis() / 1000 + 86_400
        // The expiry is the current time in epoch seconds plus 86_400, one day ahead, and the
        // grant is tied to this device's fingerprint hash.
        runBlocking { DolphinApp.container(app).preferences.storeGrant("test-token", expiry, DeviceIdentity.of(app).fingerprintHash) }
        // The tweaks item appears only after reloadLicence reads the stored grant again and finds
        // the licence Active.
        gate.reloadLicence()
        compose.awaitText(app.getString(R.string.nav_tweaks))
    }
}
