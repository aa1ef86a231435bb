/*
 * Renders a settings screen purely from a SettingsUiState and hands every toggle, click and text
 * edit back through callback lambdas, so saving, update checks and licence loading happen in the
 * caller. The screen is a LazyColumn of five cards, each its own item: connection toggles,
 * licence, about/updates, a fixed text note, and the API base editor. The caller owns the state:
 * after a callback fires, only a new state value changes what is shown. Editing the API base and
 * saving it are separate calls, so the caller must keep the edited text until save is pressed.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.BuildConfig
import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.HairlineDivider
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.components.KeyValueRow
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.components.PreferenceToggleRow
import ae.mimeren.ivi.ui.components.StatusPill
import ae.mimeren.ivi.ui.theme.monoValue
import ae.mimeren.ivi.ui.vm.SettingsUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Settings screen: connection toggles, licence status, app updates, a platform note
 * and the API base override.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onAutoRestore: (Boolean) -> Unit,
    onKeepRoaming: (Boolean) -> Unit,
    onKeepData: (Boolean) -> Unit,
    onApiBaseChanged: (String) -> Unit,
    onSaveApiBase: () -> Unit,
    onCheckUpdates: () -> Unit,
    onInstallUpdate: (String) -> Unit,
    onCopyDeviceId: () -> Unit,
    onReloadLicence: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Cards are spaced 18dp apart, and the 24dp side padding is applied inside the list's content
    // area rather than to the list itself.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            DolphinCard {
                Text(stringResource(R.string.settings_connection_title))
                Spacer(Modifier.height(8.dp))
                // The switch position is read from state.autoRestore on each composition, and a
                // change is only reported through onAutoRestore. The two rows below follow the
                // same pattern for keepRoaming and keepData.
                PreferenceToggleRow(
                    title = stringResource(R.string.toggle_auto_restore),
                    checked = state.autoRestore,
                    onCheckedChange = onAutoRestore,
                )
                HairlineDivider()
                PreferenceToggleRow(
                    title = stringResource(R.string.toggle_roaming),
                    checked = state.keepRoaming,
                    onCheckedChange = onKeepRoaming,
                )
                HairlineDivider()
                PreferenceToggleRow(
                    title = stringResource(R.string.toggle_mobile_data),
                    checked = state.keepData,
                    onCheckedChange = onKeepData,
                )
            }
        }

        // Licence
        item {
            DolphinCard {
                Text(stringResource(R.string.licence_title))
                Spacer(Modifier.height(10.dp))
                KeyValueRow(
                    label = stringResource(R.string.licence_device_id),
                    value = state.deviceId,
                    emphasized = true,
                )
                Spacer(Modifier.height(10.dp))
                DolphinAction(
                    text = stringResource(R.string.action_copy_device_id),
                    icon = Icons.Filled.ContentCopy,
                    onClick = onCopyDeviceId,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // Active is matched by type and Unlicensed by equality, and every other licence
                // state falls through to the generic unknown label. For example, Active gives
                // licence_active, Unlicensed gives licence_inactive, and any other state gives
                // state_unknown.
                val licenceLabel = when (state.licenceState) {
                    is LicenceState.Active -> stringResource(R.string.licence_active)
                    LicenceState.Unlicensed -> stringResource(R.string.licence_inactive)
                    else -> stringResource(R.string.state_unknown)
                }
                // Only an Active licence shows the Ok colour. Unlicensed and any unknown state
                // share the Warn colour and differ only in their text.
                StatusPill(
                    text = licenceLabel,
                    state = if (state.licenceState is LicenceState.Active) HealthState.Ok else HealthState.Warn,
                )
                Spacer(Modifier.height(8.dp))
                DolphinAction(
                    text = stringResource(R.string.action_refresh),
                    icon = Icons.Filled.VerifiedUser,
                    onClick = onReloadLicence,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item {
            DolphinCard {
                Text(stringResource(R.string.settings_about_title))
                Spacer(Modifier.height(8.dp))
                // The label is a literal rather than a string resource. The value joins the
                // build's version name and code as "name (code)".
                KeyValueRow(
                    label = "Version",
                    value = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    emphasized = true,
                )
                Spacer(Modifier.height(12.dp))
                // The button stays disabled while updateChecking is true, so a second check cannot
                // start until the caller clears that flag.
                DolphinAction(
                    text = stringResource(R.string.check_for_updates),
                    icon = Icons.Filled.SystemUpdate,
                    onClick = onCheckUpdates,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.updateChecking,
                )
                // Update details and the download button appear only while state.update is
                // non-null.
                state.update?.let { info ->
                    Spacer(Modifier.height(12.dp))
                    // Prints the offered update's version name and code in the same "name (code)"
                    // form as the installed version above.
                    MutedText("v${info.versionName} (${info.versionCode})")
                    // Blank or whitespace-only notes are skipped, so no empty muted line is drawn.
                    if (info.notes.isNotBlank()) MutedText(info.notes)
                    Spacer(Modifier.height(10.dp))
                    // The click passes the url of the update shown in this composition to
                    // onInstallUpdate.
                    DolphinAction(
                        text = stringResource(R.string.download_update),
                        icon = Icons.Filled.SystemUpdate,
                        onClick = { onInstallUpdate(info.url) },
                        modifier = Modifier.fillMaxWidth(),
                        primary = true,
                    )
                }
                // The checking hint shows only when no update is known yet. If an earlier result
                // is still in state.update during a new check, the old details stay visible and
                // the hint is hidden.
                if (state.update == null && state.updateChecking) {
                    Spacer(Modifier.height(8.dp))
                    MutedText(stringResource(R.string.checking_updates))
                }
            }
        }

        // Static platform note.
        item {
            DolphinCard {
                Text(stringResource(R.string.settings_permissions_title))
                Spacer(Modifier.height(8.dp))
                MutedText(stringResource(R.string.settings_permissions_body))
            }
        }

        // API base override.
        item {
            DolphinCard {
                Text(stringResource(R.string.settings_api_title))
                Spacer(Modifier.height(8.dp))
                MutedText(stringResource(R.string.settings_api_hint))
                Spacer(Modifier.height(12.dp))
                Row {
                    // The text comes from state.apiBase and each keystroke goes to
                    // onApiBaseChanged, so typing shows up only after the caller feeds the new
                    // text back. weight(1f) lets the field take whatever width the spacer and Save
                    // button leave in the row.
                    OutlinedTextField(
                        value = state.apiBase,
                        onValueChange = onApiBaseChanged,
                        modifier = Modifier.weight(1f),
                        textStyle = monoValue,
                        label = { Text(stringResource(R.string.settings_api_title)) },
                        placeholder = { Text("https://.../v1/") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = dolphinFieldColors(),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Save passes no text, so the caller must persist its own copy of the edited
                    // API base.
                    DolphinAction(
                        text = stringResource(R.string.save),
                        icon = Icons.Filled.Save,
                        onClick = onSaveApiBase,
                    )
                }
                // The Saved pill stays visible for as long as state.saved is true. Hiding it again
                // is left to the caller.
                if (state.saved) {
                    Spacer(Modifier.height(8.dp))
                    StatusPill(text = stringResource(R.string.saved), state = HealthState.Ok)
                }
            }
        }
    }
}
