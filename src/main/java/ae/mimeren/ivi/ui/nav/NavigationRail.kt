/*
 * Draws a fixed-width vertical navigation column with a brand block on top, one clickable row per
 * Destination entry, and the build version at the bottom. DolphinNavigationRail builds the layout
 * and passes selection state down to each RailItem. A row reports clicks only through onSelect, so
 * the caller must pass the chosen destination back as current for the highlight to move. The
 * update dot is shown only on the Settings row, and only while updateAvailable is true.
 */
package ae.mimeren.ivi.ui.nav

import ae.mimeren.ivi.BuildConfig
import ae.mimeren.ivi.R
import ae.mimeren.ivi.ui.components.UpdateDot
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValueSmall
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Permanent left rail on `trench`: brand mark, destination items with a state bar (icon + label), and the version line. */
@Composable
fun DolphinNavigationRail(
    current: Destination,
    onSelect: (Destination) -> Unit,
    updateAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // Padding comes after background, so the trench colour also fills the padded margin around the
    // content.
    Column(
        modifier = modifier
            .width(220.dp)
            .fillMaxHeight()
            .background(Dolphin.colors.trench)
            .padding(horizontal = 14.dp, vertical = 18.dp),
    ) {
        BrandMark()
        Spacer(Modifier.height(20.dp))
        // Destinations scroll independently of the brand mark and the version line.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows follow the enum's declaration order. Exactly one row is highlighted, because
            // current is itself one of the entries.
            Destination.entries.forEach { dest ->
                RailItem(
                    destination = dest,
                    selected = dest == current,
                    showUpdateDot = updateAvailable && dest == Destination.Settings,
                    onClick = { onSelect(dest) },
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // A version name of 1.2 with version code 12 would render as "v1.2 (12)".
        Text(
            "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = monoValueSmall,
            color = Dolphin.colors.textMuted,
        )
    }
}

@Composable
private fun BrandMark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clipping before background makes the accent brush fill only the 40dp rounded square,
        // with the letter centred inside it.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(Dolphin.colors.accentBrush),
            contentAlignment = Alignment.Center,
        ) {
            Text("D", style = MaterialTheme.typography.titleLarge, color = Dolphin.colors.abyss)
        }
        Spacer(Modifier.width(11.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, color = Dolphin.colors.textPrimary)
    }
}

@Composable
private fun RailItem(
    destination: Destination,
    selected: Boolean,
    showUpdateDot: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Whenever selected flips, the colour animates from its current value to the new target over
    // 220 ms rather than jumping.
    val containerFill by animateColorAsState(
        if (selected) Dolphin.colors.surface3 else Color.Transparent, tween(220), label = "railBackground",
    )
    val content by animateColorAsState(
        if (selected) Dolphin.colors.status.info else Dolphin.colors.textSecondary, tween(220), label = "railTint",
    )
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded shape. Padding comes after clickable, so the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Active-state indicator bar (height collapses to 0 when unselected).
        Box(
            Modifier
                .width(3.dp).height(if (selected) 26.dp else 0.dp)
                .clip(CircleShape)
                .background(Dolphin.colors.status.info),
        )
        // The bar keeps its 3dp width even at zero height. The icon therefore starts 12dp after
        // the bar's start when selected (3 + 9) and 15dp when unselected (3 + 12).
        Spacer(Modifier.width(if (selected) 9.dp else 12.dp))
        // The title text next to the icon carries the label, so the icon has no content
        // description of its own.
        Icon(destination.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = content)
        Spacer(Modifier.width(12.dp))
        // The weight takes all leftover width, which pushes any dot to the trailing edge. Long
        // titles are cut to one line with an ellipsis, and this colour switches instantly rather
        // than animating.
        Text(stringResource(destination.title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = if (selected) Dolphin.colors.textPrimary else Dolphin.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Because it follows the weighted title, the dot adds no space to rows that don't show it.
        if (showUpdateDot) UpdateDot()
    }
}
