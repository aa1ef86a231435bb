/*
 * Shows three swipeable pages (an APK lounge, the installed-app list with launch targets, and a
 * file browser) under a matching tab row. The screen keeps no data of its own: it passes each
 * piece of state and each callback unchanged to the page that uses it, so loading, filtering and
 * navigation all happen in the caller. One pager state drives both the tab highlight and the
 * visible page, so tapping a tab and swiping stay in step.
 */
package ae.mimeren.ivi.ui.screens

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.actions.CarDisplay
import ae.mimeren.ivi.data.files.FileEntry
import ae.mimeren.ivi.data.licence.ApkListing
import ae.mimeren.ivi.ui.vm.FilesUiState
import ae.mimeren.ivi.ui.vm.InstalledApp
import ae.mimeren.ivi.ui.vm.LoungeUiState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppsHubScreen(
    loungeState: LoungeUiState,
    apps: List<InstalledApp>,
    appQuery: String,
    displays: List<CarDisplay>,
    passengerDisplay: CarDisplay?,
    filesState: FilesUiState,
    onLoungeReload: () -> Unit,
    onInstallListing: (ApkListing) -> Unit,
    onAppQueryChanged: (String) -> Unit,
    onLaunchMain: (String) -> Unit,
    onLaunchPassenger: (String) -> Unit,
    onFilesRefresh: () -> Unit,
    onOpenRoot: (String) -> Unit,
    onOpenFileEntry: (FileEntry) -> Unit,
    onFilesGoUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of these labels fixes the page indices (0 lounge, 1 installed apps, 2 files), so
    // it must match the branches of the when below.
    val labels = listOf(
        stringResource(R.string.nav_apk_lounge),
        stringResource(R.string.apps_installed_tab),
        stringResource(R.string.apps_files_tab),
    )
    // The page count is read from the label list, so adding a label adds a page.
    val pager = rememberPagerState(pageCount = { labels.size })
    // animateScrollToPage suspends, so tab clicks need a coroutine scope, and this one is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Column(modifier = modifier.fillMaxWidth()) {
        // The highlighted tab is taken from the pager rather than from a separate variable, so a
        // swipe also moves the indicator.
        TabRow(selectedTabIndex = pager.currentPage) {
            labels.forEachIndexed { index, label ->
                Tab(
                    selected = pager.currentPage == index,
                    onClick = { scope.launch { pager.animateScrollToPage(index) } },
                    text = { Text(label) },
                )
            }
        }
        // The else branch handles index 2, and it would also handle any page beyond it.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(0.dp),
        ) { page ->
            when (page) {
                0 -> ApkLoungeScreen(
                    state = loungeState,
                    onReload = onLoungeReload,
                    onInstall = onInstallListing,
                )

                1 -> AppsScreen(
                    apps = apps,
                    query = appQuery,
                    displays = displays,
                    passengerDisplay = passengerDisplay,
                    onQueryChanged = onAppQueryChanged,
                    onLaunchMain = onLaunchMain,
                    onLaunchPassenger = onLaunchPassenger,
                )

                else -> FilesScreen(
                    state = filesState,
                    onRefresh = onFilesRefresh,
                    onOpenRoot = onOpenRoot,
                    onOpenEntry = onOpenFileEntry,
                    onGoUp = onFilesGoUp,
                )
            }
        }
    }
}
