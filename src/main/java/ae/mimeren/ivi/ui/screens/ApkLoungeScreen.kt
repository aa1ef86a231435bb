/*
 * Renders the lounge screen as one scrolling list built from a LoungeUiState snapshot: a header,
 * an optional notice card, an optional error card with a reload action, then one card per APK
 * listing. The screen keeps no state of its own, so every change comes from the caller passing a
 * new LoungeUiState. User actions go back out only through the onReload and onInstall callbacks.
 * The private helpers each draw one list item, and formatSize turns a byte count into the short
 * size label on each card.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.ApkListing
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValueSmall
import ae.mimeren.ivi.ui.vm.LoungeUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * APK Lounge. Lists the APK distributions available to this device, each with
 * a one-tap install.
 */
@Composable
fun ApkLoungeScreen(
    state: LoungeUiState,
    onReload: () -> Unit,
    onInstall: (ApkListing) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every section is a lazy item in the same column, so the header, notice and error scroll away
    // together with the listings instead of staying pinned.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { ApkLoungeHeader(state) }
        // The notice item exists only for non-blank text, so an empty or whitespace-only notice
        // leaves no empty card.
        if (state.notice.isNotBlank()) item { ApkLoungeNotice(state) }
        // The error card and the listings can show at the same time, because this check does not
        // hide the items below it.
        if (state.error != null) item { ApkLoungeError(state, onReload) }
        // Keying by id keeps each card's composition tied to its listing when the list reorders.
        // LazyColumn rejects duplicate keys, so listing ids must be unique.
        items(state.listings, key = { it.id }) { listing -> ListingCard(listing, onInstall) }
    }
}

@Composable
private fun ApkLoungeHeader(state: LoungeUiState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the title take the remaining width, which pushes the loading spinner to
        // the right edge.
        Text(
            stringResource(R.string.nav_apk_lounge),
            modifier = Modifier.weight(1f),
            color = Dolphin.colors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
        if (state.loading) CircularProgressIndicator(Modifier.size(22.dp), color = Dolphin.colors.status.info)
    }
}

@Composable
private fun ApkLoungeNotice(state: LoungeUiState) {
    DolphinCard(borderColor = Dolphin.colors.status.info) { MutedText(state.notice) }
}

@Composable
private fun ApkLoungeError(state: LoungeUiState, onReload: () -> Unit) {
    DolphinCard(borderColor = Dolphin.colors.status.warn) {
        // orEmpty only satisfies the nullable type, since this item is added only when error is
        // non-null.
        Text(state.error.orEmpty(), color = Dolphin.colors.status.warn, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))
        DolphinAction(text = stringResource(R.string.action_refresh), icon = Icons.Filled.Refresh, onClick = onReload)
    }
}

@Composable
private fun ListingCard(listing: ApkListing, onInstall: (ApkListing) -> Unit) {
    DolphinCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    listing.name,
                    color = Dolphin.colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (listing.nameNative.isNotBlank()) {
                    Text(
                        listing.nameNative,
                        color = Dolphin.colors.textMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Builds a single metadata line, for example "com.x.app  ·  v2.1  ·  3 MB" for
                // 3,145,728 bytes, and cuts it with an ellipsis when it is too wide.
                Text(
                    listing.packageName + "  ·  v" + listing.versionName + "  ·  " +
                        formatSize(listing.sizeBytes),
                    color = Dolphin.colors.textSecondary,
                    style = monoValueSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (listing.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    MutedText(listing.description)
                }
            }
            Spacer(Modifier.width(16.dp))
            // The button is disabled when the listing has a blank url, so onInstall is never
            // called for a listing with nothing to download.
            DolphinAction(
                text = stringResource(R.string.action_install),
                icon = Icons.Filled.Download,
                onClick = { onInstall(listing) },
                enabled = listing.url.isNotBlank(),
            )
        }
    }
}

/**
 * Thresholds use powers of 1024. For example, 1,610,612,736 bytes gives "1.5 GB" and 2,048 gives
 * "2 KB". Zero or negative sizes show a dash, and the decimal separator follows the default
 * locale.
 */
private fun formatSize(bytes: Long): String = when {
    bytes <= 0L -> "—"
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / 1_073_741_824.0)
    bytes >= 1L shl 20 -> "%.0f MB".format(bytes / 1_048_576.0)
    else -> "%.0f KB".format(bytes / 1024.0)
}
