/*
 * Renders a file browser driven entirely by a FilesUiState, with every navigation and refresh
 * action passed back through callbacks, so the screen keeps no state of its own. A header shows
 * the current path and a refresh button. Below it comes either a quick-access list of roots at the
 * top level or a go-up action inside a directory, then a card showing a spinner, an error, an
 * empty message or the entry list. FileRow draws each entry, and formatSize labels the sizes of
 * plain files.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.files.FileEntry
import ae.mimeren.ivi.data.files.FileEntryType
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.components.MutedText
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValueSmall
import ae.mimeren.ivi.ui.vm.FilesUiState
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.endsWith

/**
 * Files — browse the available roots and their directories; APK entries are marked as installable.
 */
@Composable
fun FilesScreen(
    state: FilesUiState,
    onRefresh: () -> Unit,
    onOpenRoot: (String) -> Unit,
    onOpenEntry: (FileEntry) -> Unit,
    onGoUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 22.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title and path take all width left over, so the refresh icon
            // stays pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.apps_files_tab),
                    color = Dolphin.colors.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // Long paths are capped at two lines with an ellipsis so they cannot push the body
                // down.
                Text(
                    text = state.currentPath,
                    color = Dolphin.colors.textMuted,
                    style = monoValueSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The clip comes before clickable so the ripple is rounded. The padding comes after
            // clickable so it enlarges the tap area: a 22dp icon plus 10dp on each side gives a
            // 42dp target.
            Icon(
                Icons.Filled.Refresh,
                contentDescription = stringResource(R.string.action_refresh),
                tint = Dolphin.colors.status.info,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onRefresh)
                    .padding(10.dp)
                    .size(22.dp),
            )
        }

        Spacer(Modifier.height(14.dp))

        // Quick access needs parentPath to be null, while the go-up action below needs it
        // non-null, so the two never appear together.
        if (state.roots.isNotEmpty() && state.parentPath == null) {
            DolphinCard {
                Text(
                    text = stringResource(R.string.files_quick_access),
                    color = Dolphin.colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(10.dp))
                // Each root string goes to onOpenRoot as it stands. A spacer follows every root,
                // including the last.
                state.roots.forEach { root ->
                    DolphinAction(
                        text = root,
                        icon = Icons.Filled.FolderOpen,
                        onClick = { onOpenRoot(root) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        if (state.parentPath != null) {
            DolphinAction(
                text = stringResource(R.string.files_go_up),
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onGoUp,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
        }

        // fillMaxSize makes the card take the remaining height, so the list scrolls inside it
        // rather than the page.
        DolphinCard(
            modifier = Modifier.fillMaxSize(),
            contentPadding = 8.dp,
        ) {
            // Branch order sets priority: loading hides an error, and an error hides both the
            // empty message and any entries still held in state.
            when {
                state.loading -> {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Dolphin.colors.status.info)
                    }
                }
                state.error != null -> MutedText(state.error)
                state.entries.isEmpty() -> MutedText(stringResource(R.string.files_empty))
                else -> LazyColumn(
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying by path keeps row identity stable across reloads. LazyColumn requires
                    // unique keys, so two entries with the same path would fail at runtime.
                    items(state.entries, key = { it.path }) { entry ->
                        FileRow(entry = entry, onOpen = onOpenEntry)
                    }
                }
            }
        }
    }
}

@Composable
private fun FileRow(entry: FileEntry, onOpen: (FileEntry) -> Unit) {
    // Only Directory gets the folder icon; every other entry type falls back to the document icon.
    val icon = when (entry.type) {
        FileEntryType.Directory -> Icons.Filled.Folder
        else -> Icons.Filled.Description
    }
    // The clip precedes background and clickable so both the fill and the ripple follow the
    // rounded corners. The whole row is the tap target and passes the entry to onOpen unchanged.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Dolphin.colors.surface2)
            .clickable { onOpen(entry) }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the name text beside it
        // carries the meaning.
        Icon(
            icon,
            contentDescription = null,
            tint = Dolphin.colors.status.info,
            modifier = Modifier.size(22.dp),
        )
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Text(
                text = entry.name,
                color = Dolphin.colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A size is shown only for File entries; any other non-directory type gets the
            // document icon but no size line.
            if (entry.type == FileEntryType.File) {
                Text(
                    text = formatSize(entry.sizeBytes),
                    color = Dolphin.colors.textMuted,
                    style = monoValueSmall,
                )
            }
        }
        // The install label depends only on the name suffix, ignoring case, so "Game.APK" matches
        // and so would a directory named that way. Tapping still goes through the same onOpen.
        if (entry.name.endsWith(".apk", ignoreCase = true)) {
            Text(
                text = stringResource(R.string.action_install),
                color = Dolphin.colors.status.ok,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(8.dp))
        }
    }
}

/**
 * For example, 0 or any negative size gives "—", 1_048_576 gives "1.0 MB", and 1_500_000 gives
 * "1.4 MB". Just under a megabyte, 1_048_575 formats as "1024 KB". String.format uses the default
 * locale, so the decimal separator can be a comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes <= 0 -> "—"
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
    else -> "%.0f KB".format(bytes / 1024.0)
}
