/*
 * Renders the tweaks screen as one lazy column of cards built from a TweaksUiState snapshot.
 * Watchdog changes are not applied here but reported through onWatchdogEnabled and
 * onWatchdogThreshold, so the caller must feed back an updated state for the toggle and slider to
 * move. The shortcut card starts system settings activities straight from the composition's
 * context through the private helpers, while radio cycling goes to onCycleRadio. The vehicle card
 * is added only when the state holds a vehicle.
 */
package ae.mimeren.ivi.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ae.mimeren.ivi.R
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.KeyValueRow
import ae.mimeren.ivi.ui.components.PreferenceToggleRow
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.vm.TweaksUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Watchdog settings, wireless shortcuts and, when known, the vehicle identity.
 */
@Composable
fun TweaksScreen(
    state: TweaksUiState,
    onWatchdogEnabled: (Boolean) -> Unit,
    onWatchdogThreshold: (Int) -> Unit,
    onCycleRadio: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once during composition so the click lambdas below can start activities later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { SectionHeader(stringResource(R.string.nav_tweaks)) }

        item {
            DolphinCard {
                PreferenceToggleRow(
                    title = stringResource(R.string.tweaks_watchdog_enable),
                    hint = stringResource(R.string.tweaks_watchdog_enable_hint),
                    checked = state.watchdogEnabled,
                    onCheckedChange = onWatchdogEnabled,
                )
                // The threshold text, slider and last-action row are emitted only while the
                // watchdog is on; turning it off removes them from the card.
                if (state.watchdogEnabled) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.tweaks_watchdog_threshold, state.watchdogThresholdMinutes),
                        color = Dolphin.colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The range 2 to 30 has 28 one-minute intervals, and 27 inner steps give 29
                    // snap points, so every position is a whole minute and toInt yields 2, 3 and
                    // so on up to 30.
                    Slider(
                        value = state.watchdogThresholdMinutes.toFloat(),
                        onValueChange = { onWatchdogThreshold(it.toInt()) },
                        valueRange = 2f..30f,
                        steps = 27,
                    )
                    // A value of zero or less hides the row; otherwise it is read as milliseconds
                    // since the epoch and formatted in the device's default locale and time zone.
                    if (state.watchdogLastAction > 0) {
                        KeyValueRow(
                            stringResource(R.string.tweaks_watchdog_last),
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                .format(Date(state.watchdogLastAction)),
                        )
                    }
                }
            }
        }

        item {
            DolphinCard {
                SectionHeader(stringResource(R.string.tweaks_shortcuts_title))
                Spacer(Modifier.height(8.dp))
                // The trailing lambda is this row's action; it goes through openWifiSettings so
                // the fallback below applies.
                ToggleRow(
                    stringResource(R.string.tweaks_wifi_settings),
                    stringResource(R.string.cycle_wifi_hint),
                ) { openWifiSettings(ctx) }
                Divider(color = Dolphin.colors.hairline, modifier = Modifier.padding(vertical = 4.dp))
                ToggleRow(
                    stringResource(R.string.cycle_bt),
                    stringResource(R.string.cycle_bt_hint),
                ) { openIntent(ctx, Settings.ACTION_BLUETOOTH_SETTINGS) }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onCycleRadio) {
                    Text(stringResource(R.string.action_radio_cycle))
                }
            }
        }

        // With a null vehicle no item is emitted at all, so the column simply ends after the
        // shortcuts card.
        state.vehicle?.let { vehicle ->
            item {
                DolphinCard {
                    SectionHeader(stringResource(R.string.nav_vehicle))
                    Spacer(Modifier.height(8.dp))
                    KeyValueRow(stringResource(R.string.vehicle_model), vehicle.model)
                    KeyValueRow(stringResource(R.string.vehicle_vin), vehicle.vin)
                }
            }
        }
    }
}

private fun openWifiSettings(ctx: Context) {
    // Prefer BYD's own Wi-Fi settings activity; fall back to the stock Wi-Fi settings screen.
    val byd = Intent().setComponent(
        ComponentName("com.byd.carsettings", "com.byd.systemsettings.wifi2.WifiSettingsActivity")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching turns any exception from startActivity, such as a missing package or activity,
    // into a failure result, which is the only trigger for the generic fallback.
    if (runCatching { ctx.startActivity(byd) }.isFailure) {
        openIntent(ctx, Settings.ACTION_WIFI_SETTINGS)
    }
}

/**
 * Starts the activity for a settings action with NEW_TASK, which launching from a non-activity
 * context requires; any failure is swallowed, so an unhandled action does nothing and shows no
 * message.
 */
private fun openIntent(ctx: Context, action: String) {
    runCatching {
        ctx.startActivity(
            Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
