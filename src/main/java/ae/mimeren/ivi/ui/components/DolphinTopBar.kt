/*
 * Draws a screen header with the title at the start and, at the end, an optional update badge
 * beside a two-option locale switcher. DolphinTopBar lays out the row and hands currentLocale and
 * onLocaleChange down through LanguageChip to each LocaleOption. A LocaleOption only reports the
 * tapped code, so the highlight moves only when the caller passes the new value back as
 * currentLocale. UpdateDot is a separate indicator that the bar does not use.
 */
package ae.mimeren.ivi.ui.components

import ae.mimeren.ivi.R
import ae.mimeren.ivi.ui.theme.Dolphin
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Top bar with the screen title, a language switcher, and an optional update badge.
 *
 * @param title Screen title.
 * @param currentLocale Current locale code ("en"/"ar").
 * @param updateAvailable Whether to show the update badge next to the language switcher; the badge
 *   is only shown when [onUpdateClick] is also given.
 * @param onLocaleChange Called when the user picks a locale.
 * @param onUpdateClick Click handler for the update badge; when `null` the badge is not shown.
 */
@Composable
fun DolphinTopBar(
    title: String,
    currentLocale: String,
    updateAvailable: Boolean,
    onLocaleChange: (String) -> Unit,
    onUpdateClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween with fillMaxWidth pushes the title to the start edge and the cluster to the end
    // edge. The caller's modifier comes before the padding, so anything the caller adds sits
    // outside the 20dp/14dp inset.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = Dolphin.colors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both checks are needed. For example, updateAvailable = true with onUpdateClick =
            // null shows only the language chip. The null check also smart-casts onUpdateClick for
            // clickable below.
            if (updateAvailable && onUpdateClick != null) {
                // clip comes before background so the translucent tint follows the rounded
                // corners. clickable comes before padding so the padded area is tappable and the
                // ripple stays clipped.
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Dolphin.colors.status.info.copy(alpha = 0.15f))
                            .clickable(onClick = onUpdateClick)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon has no content description; the text beside it supplies the
                        // readable label.
                        Icon(
                            imageVector = Icons.Filled.SystemUpdate,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Dolphin.colors.status.info,
                        )
                        Text(
                            text = stringResource(R.string.update_available),
                            modifier = Modifier.padding(start = 6.dp),
                            color = Dolphin.colors.status.info,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            LanguageChip(currentLocale = currentLocale, onLocaleChange = onLocaleChange)
        }
    }
}

@Composable
private fun LanguageChip(
    currentLocale: String,
    onLocaleChange: (String) -> Unit,
) {
    // The chip uses the same surface3 fill as an unselected option, so only the selected option
    // stands out against it.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Dolphin.colors.surface3)
                .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is an exact string match. Any other code, such as "fr" or "EN", leaves both
        // options unselected. Tapping the option that is already selected still calls
        // onLocaleChange.
        LocaleOption(label = "EN", selected = currentLocale == "en") {
            onLocaleChange("en")
        }
        // The label for the "ar" option is written as Unicode escapes.
        LocaleOption(label = "\u0639\u0631\u0628\u064a", selected = currentLocale == "ar") {
            onLocaleChange("ar")
        }
    }
}

@Composable
private fun LocaleOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected option gets the info colour behind abyss-coloured text. An unselected one matches
    // the chip background and uses secondary text.
    val bg = if (selected) Dolphin.colors.status.info else Dolphin.colors.surface3
    val fg = if (selected) Dolphin.colors.abyss else Dolphin.colors.textSecondary
    // Putting clip, background and clickable before padding makes the whole padded pill both
    // coloured and tappable.
    Text(
        text = label,
        modifier =
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        color = fg,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A small, static dot indicating an available update.
 */
@Composable
fun UpdateDot(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then size, clip and background make an 8dp filled circle
    // in the info colour.
    Box(
        modifier =
            modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(Dolphin.colors.status.info),
    )
}
