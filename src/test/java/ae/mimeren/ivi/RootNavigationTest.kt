/*
 * Drives DolphinRoot inside a plain ComponentActivity on a head-unit-sized screen, checking rail
 * navigation, the language chip and the update notice. CleanState runs as the outer rule, so
 * preferences, locale, device state and the API base are reset before the compose rule launches
 * the activity. The API base starts at a closed port, so the first update check fails. The badge
 * can only appear after the test points the app at VendorServer and cycles the lifecycle.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.ui.nav.Destination
import ae.mimeren.ivi.ui.vm.DolphinViewModels
import ae.mimeren.ivi.ui.vm.UpdateViewModel
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = HEAD_UNIT)
class RootNavigationTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true)).around(compose)

    /** Every destination in the rail, its title in the top bar; the language chip reports the tag. */
    @Test
    fun railTopBarAndLanguageChip() {
        // Holds the tag passed to showRoot's onLocaleChange, so the chip click can be checked
        // without a real locale switch.
        var picked: String? = null
        compose.showRoot { picked = it }
        // Walks the destinations last to first; each one must be opened from the rail before its
        // title shows in the top bar.
        Destination.entries.reversed().forEach { destination ->
            compose.openRail(destination.title)
            compose.topBar(destination.title).assertExists()
        }
        compose.onNodeWithText("عربي").performClick()
        assertEquals("ar", picked)
    }

    /** A newer release found when the app resumes shows the badge and the Settings dot; the badge opens it. */
    @Test
    fun updateFoundOnResumeShowsBadgeAndDot() {
        compose.showRoot()
        val badge = app.getString(R.string.update_available)
        compose.onNodeWithText(badge).assertDoesNotExist()
        val settings = compose.onNode(hasText(app.getString(R.string.nav_settings)), useUnmergedTree = true)
        // Width of the Settings label before any update is known; the dot is expected to make it
        // narrower.
        val plainWidth = settings.fetchSemanticsNode().size.width
        val updates = ViewModelProvider(compose.activity, DolphinViewModels.factory)[UpdateViewModel::class.java]
        // Waits for the first check, which fails against the closed port CleanState set, so a
        // later badge can only come from the check made on resume.
        compose.await { updates.state.value.checkedOnce }

        VendorServer.use()
        // Moving back to STARTED and then to RESUMED replays the resume, which checks again now
        // that the API base points at VendorServer.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitText(badge)
        // The dot takes its room from the label beside it.
        assertTrue(settings.fetchSemanticsNode().size.width < plainWidth)

        compose.onNodeWithText(badge).performClick()
        // Robolectric records the started activity instead of launching it; the badge must ask to
        // view the release's APK URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/releases/app-2.1.0.apk", opened.dataString)
    }
}
