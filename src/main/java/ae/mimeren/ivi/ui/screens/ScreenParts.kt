/*
 * Small composable pieces for the home and settings screens, drawn with the Dolphin theme colours
 * and Material 3 text styles. None of them keeps state: callers pass in the text, flags and data,
 * and taps go back out through lambda callbacks, so the caller decides when a button is enabled or
 * busy. Labels come from string resources through stringResource, while versions, notes and the
 * licence expiry come from the data that callers pass in.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.data.licence.UpdateInfo
import ae.mimeren.ivi.ui.components.BilingualHeader
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.KeyValueRow
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.theme.Dolphin
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.SimCard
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Section title in the theme's primary text colour and titleLarge style; it takes text that is
 * already resolved, so callers look up any string resource themselves.
 */
@Composable
internal fun SectionHeader(text: String) {
    Text(text, color = Dolphin.colors.textPrimary, style = MaterialTheme.typography.titleLarge)
}

/** Tappable row with a hint and a chevron, used to open another settings screen. */
@Composable
internal fun ToggleRow(title: String, hint: String, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before clickable so the press ripple is cut to the
    // 12dp rounded corners, and padding comes after clickable so the padded area is part of the
    // touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the chevron leaves, which keeps the icon
        // at the row's end and lets a long hint wrap instead of pushing the icon out.
        Column(Modifier.weight(1f)) {
            Text(title, color = Dolphin.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            MutedText(hint)
        }
        // The chevron has a null contentDescription, so accessibility services skip it and read
        // only the title and hint.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Dolphin.colors.textMuted)
    }
}

/** Update card; [onInstall] receives the update's url. */
@Composable
internal fun UpdateBanner(
    current: String,
    info: UpdateInfo,
    busy: Boolean,
    onInstall: (String) -> Unit,
) {
    DolphinCard(borderColor = Dolphin.colors.status.info) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.update_available),
                    color = Dolphin.colors.status.info,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Example: versionName "1.4.0" with versionCode 140 gives "v1.4.0 (140)".
                val version = "v${info.versionName} (${info.versionCode})"
                // With current "1.3.2" the line reads "1.3.2 → v1.4.0 (140)"; when current is
                // empty or only whitespace, just the new version is shown.
                MutedText(if (current.isBlank()) version else "$current → $version")
                // The notes line is left out when the notes are empty or whitespace, so the card
                // shows no blank gap.
                if (info.notes.isNotBlank()) MutedText(info.notes)
            }
            Spacer(Modifier.width(16.dp))
            // busy both disables the button and gives it its busy look, so further taps are
            // ignored while an install is running; the url is read from info only when the button
            // is tapped.
            DolphinAction(
                text = stringResource(R.string.download_update),
                icon = Icons.Filled.SystemUpdate,
                onClick = { onInstall(info.url) },
                primary = true,
                enabled = !busy,
                busy = busy,
            )
        }
    }
}

/** Text-field label: English with the native text muted beside it. */
@Composable
internal fun BilingualInlineLabel(english: String, native: String) {
    Row {
        Text(english)
        Spacer(Modifier.width(6.dp))
        Text(native, color = Dolphin.colors.textMuted)
    }
}

@Composable
internal fun HomeScreenHeader() {
    BilingualHeader(
        english = stringResource(R.string.app_name),
        native = stringResource(R.string.app_name_native),
        subtitle = stringResource(R.string.app_tagline),
    )
}

/**
 * enabled follows idle, so the restore button cannot be tapped while the caller reports work in
 * progress.
 */
@Composable
internal fun HomeScreenConnectionActions(onFixConnection: () -> Unit, idle: Boolean) {
    DolphinAction(
        text = stringResource(R.string.action_restore),
        subtitle = stringResource(R.string.action_restore_native),
        icon = Icons.Filled.Build,
        onClick = onFixConnection,
        modifier = Modifier.fillMaxWidth(),
        primary = true,
        enabled = idle,
    )
}

@Composable
internal fun HomeScreenOpenAction(onOpenConnection: () -> Unit) {
    // This action is not primary and passes no enabled flag, so it can be tapped whenever it is
    // shown.
    DolphinAction(
        text = stringResource(R.string.nav_connection),
        subtitle = stringResource(R.string.home_open_connection_hint),
        icon = Icons.Filled.SimCard,
        onClick = onOpenConnection,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** expiresAt is epoch seconds. */
@Composable
internal fun HomeScreenLicenceDetails(licenceState: LicenceState.Active) {
    // Only an Active licence can be passed in, so the caller must check the state before showing
    // this card.
    DolphinCard {
        // Date takes milliseconds, so expiresAt is multiplied by 1000: 86_400 becomes 86_400_000
        // ms, which is "1970-01-02" in UTC. SimpleDateFormat uses the default time zone, so the
        // day shown can differ by zone, and Locale.US keeps the digits ASCII whatever the device
        // language.
        KeyValueRow(
            label = stringResource(R.string.licence_valid_until),
            value = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(licenceState.expiresAt * 1000)),
            valueOk = true,
        )
    }
}
