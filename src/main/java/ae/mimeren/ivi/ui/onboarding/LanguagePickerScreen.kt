/*
 * Shows a centred first-run screen with a localized title and subtitle above a card holding two
 * language actions. Each action passes a fixed tag from LocaleHelperTag to onSelect. The screen
 * keeps no state and does not apply the language itself, so what happens next is up to the caller.
 * Labels come from string resources, while each subtitle names the language in its own script.
 */
package ae.mimeren.ivi.ui.onboarding

import ae.mimeren.ivi.R
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.theme.Dolphin
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.res.stringResource

/**
 * First-run onboarding language picker: asks the user to pick English or
 * Arabic and reports the chosen language tag through [onSelect].
 */
@Composable
fun LanguagePickerScreen(
    onSelect: (languageTag: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after fillMaxSize, so the 32dp and 40dp insets are taken inside the full
    // screen rather than added to it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.onboarding_language_title),
            color = Dolphin.colors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.onboarding_language_subtitle),
            color = Dolphin.colors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(36.dp))
        // The card takes 72% of the width left after the 32dp side padding, not 72% of the screen.
        DolphinCard(
            modifier = Modifier.fillMaxWidth(0.72f),
        ) {
            // Alignment.Start follows layout direction, so under a right-to-left locale such as
            // Arabic the actions line up on the right edge.
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The literal subtitle stays readable whatever the current locale. Setting primary
                // marks English as the highlighted choice.
                DolphinAction(
                    text = stringResource(R.string.language_english),
                    subtitle = "English",
                    icon = Icons.Filled.Language,
                    onClick = { onSelect(LocaleHelperTag.ENGLISH) },
                    primary = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Leaving out primary gives this action DolphinAction's default styling, so it
                // appears as the secondary choice next to English.
                DolphinAction(
                    text = stringResource(R.string.language_arabic),
                    subtitle = "العربية",
                    icon = Icons.Filled.Language,
                    onClick = { onSelect(LocaleHelperTag.ARABIC) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
