/*
 * Builds a scrolling status dashboard from a USIM UI state and a licence state, with three health
 * tiles followed by action rows. Network health comes from radio registration and Data health from
 * whether any APN is connected. Licence health and text come from which LicenceState variant is
 * present, with licenceLabel supplying the text. The screen keeps no state of its own; it reads
 * both inputs on each composition and passes the callbacks straight through.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.data.model.ApnState
import ae.mimeren.ivi.ui.components.HealthState
import ae.mimeren.ivi.ui.components.MetricTile
import ae.mimeren.ivi.ui.vm.UsimBusy
import ae.mimeren.ivi.ui.vm.UsimUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The home "status board" — the at-a-glance dashboard.
 *
 * - Header.
 * - Status tiles: Network · Data · Licence.
 * - Connection actions (fix / open).
 * - Licence details, for an active licence with a known expiry.
 */
@Composable
fun HomeScreen(
    connectionState: UsimUiState,
    licenceState: LicenceState,
    onFixConnection: () -> Unit,
    onOpenConnection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val snapshot = connectionState.snapshot
    // Only UsimBusy.Idle gives true; any other busy value hands false to the fix action row.
    val idle = connectionState.busy == UsimBusy.Idle

    val networkOk = snapshot.radio.registered
    // An empty APN list has no connected entry, so the Data tile then shows disconnected with Bad
    // health.
    val dataOk = snapshot.apns.any { it.state == ApnState.Connected }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { HomeScreenHeader() }

        item {
            // Each tile takes weight 1f, so the three split the row width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MetricTile(
                    value = stringResource(
                        if (networkOk) R.string.state_connected else R.string.state_disconnected,
                    ),
                    title = stringResource(R.string.label_network),
                    health = if (networkOk) HealthState.Ok else HealthState.Bad,
                    modifier = Modifier.weight(1f),
                )
                MetricTile(
                    value = stringResource(
                        if (dataOk) R.string.state_connected else R.string.state_disconnected,
                    ),
                    title = stringResource(R.string.label_data),
                    health = if (dataOk) HealthState.Ok else HealthState.Bad,
                    modifier = Modifier.weight(1f),
                )
                MetricTile(
                    value = licenceLabel(licenceState),
                    title = stringResource(R.string.licence_title),
                    health = when (licenceState) {
                        is LicenceState.Active -> HealthState.Ok
                        // Unlicensed is matched by equality rather than `is`; RebindRequired,
                        // Error and Unknown fall through to else and show Warn.
                        LicenceState.Unlicensed -> HealthState.Bad
                        else -> HealthState.Warn
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        item { HomeScreenConnectionActions(onFixConnection = onFixConnection, idle = idle) }

        item { HomeScreenOpenAction(onOpenConnection = onOpenConnection) }

        // Active licence with a known expiry: show its details.
        if (licenceState is LicenceState.Active && licenceState.expiresAt > 0L) {
          // An expiresAt of 0 or below leaves this item out, so an active licence can still show
          // no details row.
          item { HomeScreenLicenceDetails(licenceState = licenceState) }
        }
    }
}

/**
 * This is an expression `when` with no else branch, so it must cover every LicenceState variant. A
 * new variant fails to compile until it is added here.
 */
@Composable
private fun licenceLabel(state: LicenceState): String =
    when (state) {
        is LicenceState.Active -> stringResource(R.string.licence_active)
        LicenceState.Unlicensed -> stringResource(R.string.licence_inactive)
        is LicenceState.RebindRequired -> stringResource(R.string.licence_rebind)
        is LicenceState.Error -> stringResource(R.string.state_unknown)
        // Unknown shows a literal ellipsis instead of a string resource, while Error reuses the
        // generic unknown-state text.
        LicenceState.Unknown -> "…"
    }
