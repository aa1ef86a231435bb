/*
 * Renders a searchable list of installed apps, each with a button to launch it on the main display
 * and, when a passenger display is known, a second button to launch it there. The caller owns the
 * app list, the query and the display info; the screen never stores them and only reports edits
 * and launch requests through callbacks that receive a package name. AppsScreen filters the list,
 * then stacks a header count, the display hint card, the search field and a lazy list of AppRow
 * items, which build their buttons with LaunchIcon. dolphinFieldColors is public and supplies the
 * search field's themed colors.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.actions.CarDisplay
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.components.StatusPill
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValueSmall
import ae.mimeren.ivi.ui.vm.InstalledApp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TabletAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AppsScreen(
    apps: List<InstalledApp>,
    query: String,
    displays: List<CarDisplay>,
    passengerDisplay: CarDisplay?,
    onQueryChanged: (String) -> Unit,
    onLaunchMain: (String) -> Unit,
    onLaunchPassenger: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on both apps and query, so filtering reruns only when either changes and other
    // recompositions reuse the cached result.
    val filtered = remember(apps, query) {
        // A blank query, whether empty or only spaces, returns the whole list unfiltered rather
        // than matching nothing.
        if (query.isBlank()) apps
        else apps.filter {
            // Case-insensitive substring match on either field, so the query "maps" matches a
            // package named "com.example.Maps" even if its label differs.
            it.label.contains(query, ignoreCase = true) ||
                it.packageName.contains(query, ignoreCase = true)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 22.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.apps_installed_tab),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                color = Dolphin.colors.textPrimary,
            )
            // Shows how many apps match out of the total, e.g. "3 / 40" when a search narrows 40
            // apps to 3.
            StatusPill("${filtered.size} / ${apps.size}", HealthState.Info)
        }
        Spacer(Modifier.height(12.dp))
        DisplayHintCard(displays = displays, passengerDisplay = passengerDisplay)
        Spacer(Modifier.height(12.dp))
        // The field displays the caller's query and only forwards edits, so typed text appears
        // only after the caller passes the new query back in.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.apps_search_hint)) },
            leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(18.dp)) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = dolphinFieldColors(),
        )
        Spacer(Modifier.height(16.dp))
        DolphinCard(modifier = Modifier.fillMaxSize(), contentPadding = 8.dp) {
            LazyColumn(
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Package names are the item keys, which keeps each row's identity stable as the
                // filter changes; LazyColumn requires keys to be unique, so a package must not
                // appear twice in apps.
                items(filtered.size, key = { filtered[it].packageName }) { i ->
                    val app = filtered[i]
                    // The passenger button depends only on passengerDisplay being non-null, not on
                    // the contents of displays.
                    AppRow(
                        app = app,
                        passengerAvailable = passengerDisplay != null,
                        onLaunchMain = onLaunchMain,
                        onLaunchPassenger = onLaunchPassenger,
                    )
                }
            }
        }
    }
}

/**
 * Summarizes display state in an info-bordered card: a single line saying whether a passenger
 * display is ready, naming it and its id, plus an optional muted list of all displays.
 */
@Composable
private fun DisplayHintCard(
    displays: List<CarDisplay>,
    passengerDisplay: CarDisplay?,
) {
    DolphinCard(borderColor = Dolphin.colors.status.info) {
        val line = if (passengerDisplay != null) {
            stringResource(
                R.string.apps_passenger_ready,
                passengerDisplay.name,
                passengerDisplay.id,
            )
        } else {
            stringResource(R.string.apps_passenger_unavailable)
        }
        Text(
            line,
            color = Dolphin.colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The full list is added only when it tells more than the summary line: with a passenger
        // display it needs more than two entries (2 displays are hidden, 3 are shown), and without
        // one any display is shown; the list always includes the passenger display itself.
        if (if (passengerDisplay != null) displays.size > 2 else displays.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            MutedText(
                displays.joinToString(" · ") { "${it.name} (#${it.id})" },
            )
        }
    }
}

/**
 * One list entry: icon, label and package name in a column that takes the leftover width, the
 * version, and one or two launch buttons that pass the package name to the matching callback.
 */
@Composable
private fun AppRow(
    app: InstalledApp,
    passengerAvailable: Boolean,
    onLaunchMain: (String) -> Unit,
    onLaunchPassenger: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Dolphin.colors.surface2)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Apps,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Dolphin.colors.textMuted,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Text(
                app.label,
                color = Dolphin.colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                app.packageName,
                color = Dolphin.colors.textMuted,
                style = monoValueSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The version has no ellipsis and is measured before the weighted column, so long labels
        // and package names truncate while the version keeps its full width.
        Text(
            app.versionName,
            color = Dolphin.colors.textSecondary,
            style = monoValueSmall,
            maxLines = 1,
        )
        Spacer(Modifier.width(10.dp))
        // Primary launch.
        LaunchIcon(
            enabled = app.enabled,
            contentDescription = stringResource(R.string.apps_launch_main),
            onClick = { onLaunchMain(app.packageName) },
        )
        // The second button appears only for the passenger case; its spacer sits inside the branch
        // so no gap is left when it is absent.
        if (passengerAvailable) {
            Spacer(Modifier.width(6.dp))
            // Launch onto the passenger display.
            LaunchIcon(
                enabled = app.enabled,
                contentDescription = stringResource(R.string.apps_launch_passenger),
                onClick = { onLaunchPassenger(app.packageName) },
                tint = Dolphin.colors.status.ok,
                icon = Icons.Filled.TabletAndroid,
            )
        }
    }
}

/**
 * A tappable icon button whose click and tint both follow enabled: when the app is disabled the
 * click is switched off and the tint falls back to the muted color, whatever tint was passed.
 */
@Composable
private fun LaunchIcon(
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    tint: androidx.compose.ui.graphics.Color = Dolphin.colors.status.info,
    icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Filled.PlayArrow,
) {
    // Modifier order matters: clipping before clickable keeps the ripple inside the rounded shape,
    // and padding after clickable makes the touch area 38dp (22dp icon plus 8dp on each side).
    Icon(
        icon,
        contentDescription = contentDescription,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp)
            .size(22.dp),
        tint = if (enabled) tint else Dolphin.colors.textMuted,
    )
}

/**
 * Outlined text field colors taken from the Dolphin theme, with the info color marking focus on
 * the cursor, border, leading icon and label, and muted colors when unfocused.
 */
@Composable
fun dolphinFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Dolphin.colors.textPrimary,
    unfocusedTextColor = Dolphin.colors.textPrimary,
    focusedContainerColor = Dolphin.colors.surface2,
    unfocusedContainerColor = Dolphin.colors.surface2,
    cursorColor = Dolphin.colors.status.info,
    focusedBorderColor = Dolphin.colors.status.info,
    unfocusedBorderColor = Dolphin.colors.hairline,
    focusedLeadingIconColor = Dolphin.colors.status.info,
    unfocusedLeadingIconColor = Dolphin.colors.textMuted,
    focusedLabelColor = Dolphin.colors.status.info,
    unfocusedLabelColor = Dolphin.colors.textMuted,
    focusedPlaceholderColor = Dolphin.colors.textMuted,
    unfocusedPlaceholderColor = Dolphin.colors.textMuted,
)
