/*
 * Renders one UsimUiState as a scrolling column of cards. Values are read from state.snapshot on
 * each recomposition, and a few are derived here: dataOk and the header pill's text and color.
 * Every user action leaves through a callback, so what a button or switch does is decided by the
 * caller. The private helpers at the end resolve string resource ids and map state values onto the
 * shared DolphinKit components.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.actions.ActionReport
import ae.mimeren.ivi.data.model.ApnState
import ae.mimeren.ivi.data.model.ServiceHealth
import ae.mimeren.ivi.ui.components.BilingualHeader
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.HairlineDivider
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.components.KeyValueRow
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.components.PreferenceToggleRow
import ae.mimeren.ivi.ui.components.SignalGauge
import ae.mimeren.ivi.ui.components.StatusPill
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValueSmall
import ae.mimeren.ivi.ui.vm.UsimBusy
import ae.mimeren.ivi.ui.vm.UsimUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirplanemodeActive
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * USIM / connectivity panel: SIM identity, radio, APN slots, cloud stack, recovery actions and
 * their last report, and the connection preferences. Stateless apart from the technical-details
 * switch; the view model polls.
 */
@Composable
fun ConnectionScreen(
    state: UsimUiState,
    onRefresh: () -> Unit,
    onRestore: () -> Unit,
    onCycleRadio: () -> Unit,
    onDismissReport: () -> Unit,
    onRoamingChange: (Boolean) -> Unit,
    onDataChange: (Boolean) -> Unit,
    onAutoRestoreChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val snapshot = state.snapshot
    val sim = snapshot.sim
    val radio = snapshot.radio
    // True when at least one APN slot is Connected; an empty APN list counts as no data.
    val dataOk = snapshot.apns.any { it.state == ApnState.Connected }
    // rememberSaveable keeps the switch across activity recreation, such as the one a language
    // change causes.
    var showTechnical by rememberSaveable { mutableStateOf(false) }
    val report = state.lastReport

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            BilingualHeader(
                english = stringResource(R.string.usim_title),
                native = stringResource(R.string.usim_title_native),
                leading = Icons.Filled.SimCard,
                trailing = {
                    // Registered with no connected APN is a warning; nothing loaded yet is idle.
                    StatusPill(
                        text = stringResource(
                            when {
                                // Text and color are chosen apart: before the first load they show
                                // unknown and Idle, registered with every APN down reads connected
                                // but is tinted Warn, and unregistered reads disconnected in Bad.
                                !state.loadedOnce -> R.string.state_unknown
                                radio.registered -> R.string.state_connected
                                else -> R.string.state_disconnected
                            },
                        ),
                        state = when {
                            !state.loadedOnce -> HealthState.Idle
                            radio.registered && dataOk -> HealthState.Ok
                            radio.registered -> HealthState.Warn
                            else -> HealthState.Bad
                        },
                    )
                },
            )
        }

        item {
            // CardHeader turns the two string ids into a BilingualHeader, shown in the card's
            // titleMedium style.
            DolphinCard(header = { CardHeader(R.string.sim_identity, R.string.sim_identity_native) }) {
                KeyValueRow(stringResource(R.string.label_carrier), sim.carrier)
                // The SIM state text turns green only when a SIM is present.
                KeyValueRow(stringResource(R.string.label_status), sim.simState, valueOk = sim.present)
                KeyValueRow(stringResource(R.string.label_line_number), sim.lineNumber)
                KeyValueRow(stringResource(R.string.label_mccmnc), sim.mccMnc)
                KeyValueRow(stringResource(R.string.label_baseband), sim.baseband)
                // IMSI, ICCID and IMEI are drawn only after the toggle below is pressed, in the
                // emphasized mono style, and a null value still shows the dash.
                if (showTechnical) {
                    KeyValueRow(stringResource(R.string.label_imsi), sim.imsi, emphasized = true)
                    KeyValueRow(stringResource(R.string.label_iccid), sim.iccid, emphasized = true)
                    KeyValueRow(stringResource(R.string.label_imei), sim.imei, emphasized = true)
                }
                TextButton(onClick = { showTechnical = !showTechnical }) {
                    Text(stringResource(if (showTechnical) R.string.hide_technical else R.string.show_technical))
                }
            }
        }

        item {
            DolphinCard(header = { CardHeader(R.string.label_signal, R.string.label_signal_native) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The gauge keeps its own width, and the weighted column takes the rest of the
                    // row.
                    SignalGauge(level = radio.signalLevel, dbm = radio.signalDbm, networkType = radio.networkType)
                    Spacer(Modifier.width(24.dp))
                    Column(Modifier.weight(1f)) {
                        KeyValueRow(stringResource(R.string.label_network), radio.operatorName)
                        KeyValueRow(
                            stringResource(R.string.label_connection),
                            stringResource(if (radio.registered) R.string.state_connected else R.string.state_disconnected),
                            valueOk = radio.registered,
                        )
                        KeyValueRow(
                            stringResource(R.string.label_roaming),
                            if (radio.dataRoamingEnabled) "ON" else "OFF",
                            valueOk = radio.dataRoamingEnabled,
                        )
                        KeyValueRow(
                            stringResource(R.string.label_data),
                            stringResource(if (dataOk) R.string.state_connected else R.string.state_disconnected),
                            valueOk = dataOk,
                        )
                    }
                }
            }
        }

        item {
            DolphinCard(
                header = { CardHeader(R.string.apn_matrix, R.string.apn_matrix_native, R.string.apn_matrix_hint) },
            ) {
                // With no slots only the unknown text shows; dividers go between rows, never
                // before the first.
                if (snapshot.apns.isEmpty()) MutedText(stringResource(R.string.state_unknown))
                snapshot.apns.forEachIndexed { i, apn ->
                    if (i > 0) HairlineDivider()
                    StateRow(
                        title = "#${apn.slot}  ${apn.role}",
                        native = apn.roleNative,
                        detail = listOfNotNull(apn.ip, apn.ifname).joinToString("  ·  "),
                        pill = apn.state.name,
                        health = when (apn.state) {
                            ApnState.Connected -> HealthState.Ok
                            ApnState.Connecting -> HealthState.Warn
                            ApnState.Disconnected -> HealthState.Bad
                            // Disabled and Unknown share the Idle color; this when is used as a
                            // value, so Kotlin needs a branch for every ApnState constant.
                            ApnState.Disabled, ApnState.Unknown -> HealthState.Idle
                        },
                    )
                }
            }
        }

        item {
            DolphinCard(
                header = { CardHeader(R.string.cloud_stack, R.string.cloud_stack_native, R.string.cloud_stack_hint) },
            ) {
                if (snapshot.cloud.isEmpty()) MutedText(stringResource(R.string.state_unknown))
                snapshot.cloud.forEachIndexed { i, service ->
                    if (i > 0) HairlineDivider()
                    // Cloud services reuse StateRow, and their detail is shown as given, with a
                    // blank one skipped.
                    StateRow(
                        title = service.name,
                        native = service.nameNative,
                        detail = service.detail,
                        pill = service.health.name,
                        health = when (service.health) {
                            ServiceHealth.Up -> HealthState.Ok
                            ServiceHealth.Degraded -> HealthState.Warn
                            ServiceHealth.Down -> HealthState.Bad
                            ServiceHealth.Unknown -> HealthState.Idle
                        },
                    )
                }
            }
        }

        item {
            // One action runs at a time: all three are disabled while any is busy.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val busy = state.busy
                // Each PanelAction gets the shared busy value and the UsimBusy it stands for; only
                // Restore is primary.
                PanelAction(R.string.action_refresh, R.string.action_refresh_native, Icons.Filled.Refresh, onRefresh,
                    busy, UsimBusy.Refreshing)
                PanelAction(R.string.action_restore, R.string.action_restore_native, Icons.Filled.Build, onRestore,
                    busy, UsimBusy.Restoring, primary = true)
                PanelAction(R.string.action_radio_cycle, R.string.action_radio_cycle_native, Icons.Filled.AirplanemodeActive,
                    onCycleRadio, busy, UsimBusy.Cycling)
            }
        }

        // The report card exists only while lastReport is non-null, and dismissing it is left to
        // the caller through onDismissReport.
        if (report != null) {
            item { ReportCard(report, onDismissReport) }
        }

        item {
            DolphinCard {
                // The three switches only reflect the state's values, so a switch moves once the
                // caller has updated the state.
                PreferenceRow(R.string.toggle_roaming, R.string.toggle_roaming_native, state.roamingPreference, onRoamingChange)
                HairlineDivider()
                PreferenceRow(R.string.toggle_mobile_data, R.string.toggle_mobile_data_native, state.dataPreference, onDataChange)
                HairlineDivider()
                PreferenceRow(
                    R.string.toggle_auto_restore, R.string.toggle_auto_restore_native, state.autoRestore, onAutoRestoreChange,
                )
            }
        }

        item {
            DolphinCard(header = { CardHeader(R.string.help_title, R.string.help_title_native) }) {
                MutedText(stringResource(R.string.help_network_body))
                Spacer(Modifier.height(8.dp))
                MutedText(stringResource(R.string.help_rsim_body))
            }
        }
    }
}

@Composable
private fun CardHeader(english: Int, native: Int, subtitle: Int? = null) {
    // subtitle is resolved only when an id is given, so null leaves BilingualHeader without its
    // muted line.
    BilingualHeader(
        english = stringResource(english),
        native = stringResource(native),
        subtitle = subtitle?.let { stringResource(it) },
    )
}

@Composable
private fun RowScope.PanelAction(
    text: Int,
    native: Int,
    icon: ImageVector,
    onClick: () -> Unit,
    busy: UsimBusy,
    runs: UsimBusy,
    primary: Boolean = false,
) {
    // For example busy = Restoring disables all three actions and only Restore shows a spinner;
    // with Idle all are enabled and none spins.
    DolphinAction(
        text = stringResource(text),
        subtitle = stringResource(native),
        icon = icon,
        onClick = onClick,
        modifier = Modifier.weight(1f),
        primary = primary,
        enabled = busy == UsimBusy.Idle,
        busy = busy == runs,
    )
}

@Composable
private fun PreferenceRow(title: Int, hint: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The native-language string id is shown as the toggle's hint line.
    PreferenceToggleRow(
        title = stringResource(title),
        hint = stringResource(hint),
        checked = checked,
        onCheckedChange = onChange,
    )
}

/** One APN slot or cloud service: bilingual name, a detail line and a health pill. */
@Composable
private fun StateRow(title: String, native: String, detail: String, pill: String, health: HealthState) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Dolphin.colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(native, color = Dolphin.colors.textMuted, style = MaterialTheme.typography.labelMedium)
            // A blank detail, e.g. an APN slot with neither ip nor ifname, leaves out the third
            // line.
            if (detail.isNotBlank()) Text(detail, color = Dolphin.colors.textSecondary, style = monoValueSmall)
        }
        StatusPill(text = pill, state = health)
    }
}

@Composable
private fun ReportCard(report: ActionReport, onDismiss: () -> Unit) {
    // allOk is true when every step is ok, a report with no steps included, which gives Ok; any
    // failed step turns the border and pill Warn.
    val health = if (report.allOk) HealthState.Ok else HealthState.Warn
    DolphinCard(borderColor = health.color()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                report.title,
                modifier = Modifier.weight(1f),
                color = Dolphin.colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            StatusPill(
                text = stringResource(if (report.allOk) R.string.action_report_ok else R.string.action_report_partial),
                state = health,
            )
        }
        Spacer(Modifier.height(8.dp))
        report.steps.forEach { step ->
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each step gets a check or error icon in the ok or bad color, then its bilingual
                // name and the detail line in mono style.
                Icon(
                    if (step.ok) Icons.Filled.CheckCircle else Icons.Filled.Error,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (step.ok) Dolphin.colors.status.ok else Dolphin.colors.status.bad,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row {
                        Text(step.name, color = Dolphin.colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(8.dp))
                        Text(step.nameNative, color = Dolphin.colors.textMuted, style = MaterialTheme.typography.labelMedium)
                    }
                    Text(step.detail, color = Dolphin.colors.textSecondary, style = monoValueSmall)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The dismiss button is a plain, non-primary DolphinAction, so its icon takes the accent
        // tint.
        DolphinAction(
            text = stringResource(R.string.action_dismiss),
            icon = Icons.Filled.Close,
            onClick = onDismiss,
        )
    }
}
