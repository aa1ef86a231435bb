/*
 * Renders the licence screen as a stateless Compose view over a LicenceUiState, passing every user
 * action up through callback parameters instead of handling it here. LicenceScreen builds a
 * scrolling column: a header whose badge shows the licence state, then a row holding DeviceIdCard
 * and ActivationCard side by side. After that come items that appear only when an update is
 * available or the licence is Active. ActivationCard sends typed text out through onCodeChanged,
 * so the field shows whatever state.code the caller passes in on the next recomposition.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.ui.components.BilingualHeader
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.components.KeyValueRow
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.components.StatusPill
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValue
import ae.mimeren.ivi.ui.vm.LicenceUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws the whole screen from one LicenceUiState snapshot. Nothing is remembered locally, so the
 * caller must update the state in response to the callbacks, or the screen will not change.
 */
@Composable
fun LicenceScreen(
    state: LicenceUiState,
    onCodeChanged: (String) -> Unit,
    onActivate: () -> Unit,
    onOpenTelegram: () -> Unit,
    onCopyDeviceId: () -> Unit,
    onDeactivate: () -> Unit,
    onInstallUpdate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 18dp spacing goes between every emitted item. The conditional items further down
    // therefore get the same gaps without needing their own spacers.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            BilingualHeader(
                english = stringResource(R.string.licence_title),
                native = stringResource(R.string.licence_title_native),
                subtitle = stringResource(R.string.licence_subtitle),
                leading = Icons.Filled.VerifiedUser,
                trailing = { LicenceBadge(state.state) },
            )
        }
        item {
            // Both cards take weight 1f, so they split the row's width evenly, whatever their
            // content.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                DeviceIdCard(
                    state = state,
                    onCopy = onCopyDeviceId,
                    modifier = Modifier.weight(1f),
                )
                ActivationCard(
                    state = state,
                    onCodeChanged = onCodeChanged,
                    onActivate = onActivate,
                    onOpenTelegram = onOpenTelegram,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The 4dp spacer is its own item, so it also gets the 18dp spacing on each side. With the
        // update banner present, the gap above the banner is 18 + 4 + 18 = 40dp. With no later
        // item, the column ends with 18 + 4dp before the 32dp bottom padding.
        item {
            Spacer(Modifier.height(4.dp))
        }

        // Update banner only when an update is available.
        val update = state.update
        // state.update is read into a local val first. Kotlin can smart-cast that local to
        // non-null, which lets it be passed directly as UpdateBanner's info.
        if (update != null) {
            item {
                UpdateBanner(
                    current = "",
                    info = update,
                    busy = false,
                    onInstall = onInstallUpdate,
                )
            }
        }
        // Only the Active state offers deactivation. Unlicensed, RebindRequired, Error and Unknown
        // show no button here.
        if (state.state is LicenceState.Active) {
            item {
                TextButton(onClick = onDeactivate) { Text("Deactivate this head unit") }
            }
        }
    }
}

@Composable
private fun LicenceBadge(state: LicenceState) {
    // The when covers every LicenceState case and yields a label-and-health pair, which is
    // destructured in one step. For example, Active with offline = true gives "active (offline)"
    // with HealthState.Ok.
    val (label, health) = when (state) {
        is LicenceState.Active -> (if (state.offline) "active (offline)" else "active") to HealthState.Ok
        // Unlicensed and Unknown are matched by equality without "is", which works when they are
        // single objects. The other cases are type checks because they carry data such as offline.
        LicenceState.Unlicensed -> "not activated" to HealthState.Bad
        is LicenceState.RebindRequired -> "re-bind needed" to HealthState.Warn
        is LicenceState.Error -> "error" to HealthState.Bad
        LicenceState.Unknown -> "checking" to HealthState.Idle
    }
    // StatusPill gets only the text and health chosen above. The badge never sees the rest of the
    // state.
    StatusPill(text = label, state = health)
}

@Composable
private fun DeviceIdCard(
    state: LicenceUiState,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows the device identifier the buyer needs to quote, along with a copy action and the price
    // labels.
    DolphinCard(modifier = modifier) {
        BilingualHeader(
            english = stringResource(R.string.licence_device_id),
            native = stringResource(R.string.licence_device_id_native),
            leading = Icons.Filled.VerifiedUser,
        )
        Spacer(Modifier.height(16.dp))

        // Large monospace device-ID panel.
        Text(
            text = state.deviceId,
            color = Dolphin.colors.status.info,
            style = monoValue.copy(fontSize = 20.sp, letterSpacing = 2.sp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Dolphin.colors.surface3)
                .padding(vertical = 18.dp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))

        // The button itself only calls onCopy. Any clipboard work or confirmation has to happen in
        // the caller's handler.
        DolphinAction(
            text = "Copy device ID",
            subtitle = stringResource(R.string.copied),
            icon = Icons.Filled.ContentCopy,
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(14.dp))

        // Price hint.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.licence_price),
                color = Dolphin.colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.licence_price_native),
                color = Dolphin.colors.textMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Guides the user through paying via the bot, entering the returned code and activating. Below
 * that, it shows the latest message and, for an Active licence with an expiry, the end date.
 */
@Composable
private fun ActivationCard(
    state: LicenceUiState,
    onCodeChanged: (String) -> Unit,
    onActivate: () -> Unit,
    onOpenTelegram: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DolphinCard(modifier = modifier) {
        BilingualHeader(
            english = stringResource(R.string.licence_open_telegram),
            native = stringResource(R.string.licence_open_telegram_native),
            leading = Icons.AutoMirrored.Filled.Send,
        )
        Spacer(Modifier.height(12.dp))
        MutedText(
            text = "Open the bot, pay once, and it replies with an activation code bound to the device ID shown here. Paste that code below.",
        )
        Spacer(Modifier.height(14.dp))

        DolphinAction(
            text = "@DolphinLicenceBot",
            subtitle = stringResource(R.string.licence_open_telegram_native),
            icon = Icons.AutoMirrored.Filled.Send,
            primary = true,
            onClick = onOpenTelegram,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))

        // Activation code input, bound to state.code.
        OutlinedTextField(
            value = state.code,
            onValueChange = onCodeChanged,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !state.busy,
            label = {
                BilingualInlineLabel(
                    english = stringResource(R.string.licence_code_label),
                    native = stringResource(R.string.licence_activation_code_native),
                )
            },
            placeholder = { Text("XXXX-XXXX-XXXX", style = monoValue) },
            textStyle = monoValue,
            shape = RoundedCornerShape(14.dp),
            colors = dolphinFieldColors(),
        )
        Spacer(Modifier.height(12.dp))

        // This button is disabled together with the code field while state.busy is true. A second
        // activation cannot start, and the code cannot be edited, until the caller clears busy.
        DolphinAction(
            text = "Activate",
            subtitle = "تفعيل",
            icon = Icons.Filled.VerifiedUser,
            enabled = !state.busy,
            onClick = onActivate,
            modifier = Modifier.fillMaxWidth(),
        )

        // The message turns the ok colour only when the current state is Active. Any other state
        // shows it in the warning colour, even if the text reports success.
        state.message?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = if (state.state is LicenceState.Active) Dolphin.colors.status.ok else Dolphin.colors.status.warn,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        (state.state as? LicenceState.Active)?.let { a ->
            if (a.expiresAt > 0) {
                // The expiry row appears only for an Active licence with expiresAt above zero. A
                // zero or negative value hides the row entirely rather than showing an epoch date.
                Spacer(Modifier.height(10.dp))
                // expiresAt is treated as seconds and multiplied by 1000 for Date, which expects
                // milliseconds. A value of 86400 becomes 86,400,000 ms. The format uses Locale.US
                // so the digits and separators stay fixed no matter what the device language is.
                KeyValueRow(
                    label = "Valid until",
                    value = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(Date(a.expiresAt * 1000)),
                    valueOk = true,
                )
            }
        }
    }
}
