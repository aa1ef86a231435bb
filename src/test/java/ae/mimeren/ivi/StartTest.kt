/*
 * Launches the real MainActivity, both on first start and after a language was saved. It checks
 * the language picker and that choosing Arabic gives the activity Arabic resources and a
 * right-to-left layout. CleanState runs first with no host activity. For SavedLanguageTest it
 * stores the locale tag before launch, so the activity must apply it during start-up.
 */
package ae.mimeren.ivi

import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState()).around(compose)

    /** The README's start command runs this test: it prints what the first screen shows. */
    @Test
    fun firstStartShowsTheLanguagePicker() {
        // Prints each node that carries text, one line per node with its text parts joined by
        // spaces.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println("screen: " + node.config[SemanticsProperties.Text].joinToString(" ")) }
        compose.onNodeWithText(app.getString(R.string.onboarding_language_title)).assertExists()
        compose.onNodeWithText("العربية").assertExists()
    }

    @Test
    fun pickingArabicSavesItAndTurnsTheAppArabicAndRightToLeft() {
        compose.onNodeWithText("العربية").performClick()
        // The choice is saved asynchronously; waiting for the stored tag keeps the window check
        // from racing the save.
        compose.await { DolphinApp.container(app).preferences.appLocaleBlocking() == "ar" }
        assertArabic(compose.activity)
    }
}

/** A restart keeps the saved language: the app starts in Arabic, right to left. */
@RunWith(AndroidJUnit4::class)
class SavedLanguageTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(locale = "ar")).around(compose)

    @Test
    fun savedArabicIsAppliedAtStart() {
        // Lets the first composition and the locale work at start finish before checking.
        compose.waitForIdle()
        assertArabic(compose.activity)
    }
}

private fun assertArabic(activity: MainActivity) {
    // Read from the decor view, so it reflects the configuration the activity was given, not the
    // process default.
    assertEquals(View.LAYOUT_DIRECTION_RTL, activity.window.decorView.layoutDirection)
    // The activity's licence_title must match licence_title_native as the app context resolves it,
    // which ties the check to the activity's own resources.
    assertEquals(app.getString(R.string.licence_title_native), activity.getString(R.string.licence_title))
}
