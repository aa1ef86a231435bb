package ae.mimeren.ivi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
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
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println("screen: " + node.config[SemanticsProperties.Text].joinToString(" ")) }
        compose.onNodeWithText(app.getString(R.string.onboarding_language_title)).assertExists()
        compose.onNodeWithText("العربية").assertExists()
    }
}
