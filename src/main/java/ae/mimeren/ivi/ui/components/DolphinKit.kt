/*
 * Shared Compose pieces drawn from the Dolphin theme. HealthState turns a reading's state into one
 * status color, which MetricTile and StatusPill use for their dot and text and which callers can
 * use for a card border. DolphinCard is the rounded container that the tiles and rows sit in. The
 * row helpers put a weighted label or title column at the start, so that the value, switch or
 * trailing slot sits at the end. Colors are read from Dolphin.colors during composition, so each
 * piece follows the theme it is called under.
 */
package ae.mimeren.ivi.ui.components

import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValue
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Health of a reading, mapped onto the Dolphin status palette. */
enum class HealthState {
    Ok, Warn, Bad, Idle, Info;

    /**
     * Composable because it reads the theme's colors, so it can only be called during composition.
     */
    @Composable
    fun color(): Color = when (this) {
        Ok -> Dolphin.colors.status.ok
        Warn -> Dolphin.colors.status.warn
        Bad -> Dolphin.colors.status.bad
        Idle -> Dolphin.colors.status.idle
        Info -> Dolphin.colors.status.info
    }
}

/**
 * Full-width rounded card on the card gradient with a hairline border; [borderColor] overrides
 * the hairline. Bare text inside defaults to textPrimary.
 */
@Composable
fun DolphinCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 20.dp,
    borderColor: Color? = null,
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters: clip before background keeps the gradient inside the 20dp corners,
    // the border uses the same shape, and padding comes last so it insets the content but not the
    // border.
    CompositionLocalProvider(LocalContentColor provides Dolphin.colors.textPrimary) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Dolphin.colors.cardBrush)
                .border(1.dp, borderColor ?: Dolphin.colors.hairline, shape)
                .padding(contentPadding),
        ) {
            // The header gets titleMedium text and a 12dp gap below it; with no header the content
            // starts right at the top padding.
            if (header != null) {
                ProvideTextStyle(MaterialTheme.typography.titleMedium) { header() }
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

/**
 * Rounded button. [primary] fills it with the cyan accent and dark text; a disabled action turns
 * muted, and [busy] puts a small spinner in place of the icon.
 */
@Composable
fun DolphinAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    // Disabled is checked first, so a disabled primary action shows surface2 with muted text
    // rather than the accent fill.
    val bg = when {
        !enabled -> Dolphin.colors.surface2
        primary -> Dolphin.colors.status.info
        else -> Dolphin.colors.surface3
    }
    val fg = when {
        !enabled -> Dolphin.colors.textMuted
        primary -> Dolphin.colors.abyss
        else -> Dolphin.colors.textPrimary
    }
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, if (primary && enabled) Color.Transparent else Dolphin.colors.hairline, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
        } else if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (primary || !enabled) fg else Dolphin.colors.status.info,
            )
        }
        Column {
            Text(text, color = fg, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                // The subtitle is the text color at 70% alpha and stays on one line.
                Text(subtitle, color = fg.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

/** Dashboard tile: a titled value tinted by its [health]. */
@Composable
fun MetricTile(
    value: String,
    title: String,
    health: HealthState,
    modifier: Modifier = Modifier,
) {
    // Tiles use 16dp padding instead of the card's default 20dp.
    DolphinCard(modifier = modifier, contentPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot and the value both take the health color, e.g. Warn tints both with
            // status.warn.
            Box(Modifier.size(8.dp).clip(CircleShape).background(health.color()))
            Spacer(Modifier.width(8.dp))
            Text(title, color = Dolphin.colors.textSecondary, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            value,
            color = health.color(),
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun StatusPill(text: String, state: HealthState) {
    // One color drives the pill: the background is that color at 15% alpha, and
    // RoundedCornerShape(50) rounds each end fully.
    val c = state.color()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(c.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(6.dp))
        Text(text, color = c, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** Label on the start, value on the end; a null value shows "—". */
@Composable
fun KeyValueRow(
    label: String,
    value: String?,
    emphasized: Boolean = false,
    valueOk: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the label is weighted, so the value keeps its natural width at the end and a long
        // label wraps instead.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Dolphin.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value ?: "—",
            color = when {
                value == null -> Dolphin.colors.textMuted
                valueOk -> Dolphin.colors.status.ok
                emphasized -> Dolphin.colors.status.info
                else -> Dolphin.colors.textPrimary
            },
            style = if (emphasized) monoValue else MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
fun PreferenceToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    hint: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column pushes the switch to the end, and the hint line appears only when
        // one is given.
        Column(Modifier.weight(1f)) {
            Text(title, color = Dolphin.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            if (hint != null) MutedText(hint)
        }
        Spacer(Modifier.width(12.dp))
        // Checked shows the dark abyss thumb on the accent track, matching a primary action.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Dolphin.colors.abyss,
                checkedTrackColor = Dolphin.colors.status.info,
                uncheckedThumbColor = Dolphin.colors.textMuted,
                uncheckedTrackColor = Dolphin.colors.surface3,
                uncheckedBorderColor = Dolphin.colors.hairline,
            ),
        )
    }
}

@Composable
fun HairlineDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 1.dp, color = Dolphin.colors.hairline)
}

@Composable
fun MutedText(text: String) {
    Text(text, color = Dolphin.colors.textMuted, style = MaterialTheme.typography.bodyMedium)
}

/** English title with its native-script twin, an optional subtitle, icon badge and trailing slot. */
@Composable
fun BilingualHeader(
    english: String,
    native: String,
    subtitle: String? = null,
    leading: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The 44dp icon badge and its 14dp gap appear only when leading is given.
        if (leading != null) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Dolphin.colors.surface3),
                contentAlignment = Alignment.Center,
            ) {
                Icon(leading, contentDescription = null, modifier = Modifier.size(24.dp), tint = Dolphin.colors.status.info)
            }
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Row {
                // Both titles line up on their baselines although they use different text sizes.
                Text(
                    english,
                    modifier = Modifier.alignByBaseline(),
                    color = Dolphin.colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    native,
                    modifier = Modifier.alignByBaseline(),
                    color = Dolphin.colors.textMuted,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (subtitle != null) {
                Spacer(Modifier.height(4.dp))
                MutedText(subtitle)
            }
        }
        // The trailing slot, e.g. a StatusPill, sits after the weighted column at the row's end.
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}
