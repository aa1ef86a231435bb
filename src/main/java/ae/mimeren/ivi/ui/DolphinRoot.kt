/*
 * Hosts the app's main screen: a navigation rail beside a column that holds a top bar and an
 * animated content area, which shows one screen for the selected destination. The selected
 * destination lives in saveable state, and the rail or screen callbacks change it. Eight view
 * models come from one shared factory, and their state flows are collected with lifecycle
 * awareness and passed down to the screens. Screen callbacks are mostly bound method references on
 * those view models. A lifecycle observer asks for an update check on each resume, and two private
 * helpers open links and copy text to the clipboard.
 */
package ae.mimeren.ivi.ui

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.ApkListing
import ae.mimeren.ivi.data.prefs.LocaleHelper
import ae.mimeren.ivi.ui.components.DolphinTopBar
import ae.mimeren.ivi.ui.nav.Destination
import ae.mimeren.ivi.ui.nav.DolphinNavigationRail
import ae.mimeren.ivi.ui.onboarding.copyDeviceIdToClipboard
import ae.mimeren.ivi.ui.screens.AppsHubScreen
import ae.mimeren.ivi.ui.screens.ConnectionScreen
import ae.mimeren.ivi.ui.screens.HomeScreen
import ae.mimeren.ivi.ui.screens.LicenceScreen
import ae.mimeren.ivi.ui.screens.SettingsScreen
import ae.mimeren.ivi.ui.screens.TweaksScreen
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.vm.AppsViewModel
import ae.mimeren.ivi.ui.vm.DolphinViewModels
import ae.mimeren.ivi.ui.vm.FilesViewModel
import ae.mimeren.ivi.ui.vm.LicenceViewModel
import ae.mimeren.ivi.ui.vm.LoungeViewModel
import ae.mimeren.ivi.ui.vm.SettingsViewModel
import ae.mimeren.ivi.ui.vm.TweaksViewModel
import ae.mimeren.ivi.ui.vm.UpdateViewModel
import ae.mimeren.ivi.ui.vm.UsimViewModel
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Builds the whole shell; the caller owns the locale and gets each new tag through onLocaleChange.
 */
@Composable
fun DolphinRoot(
  currentLocale: String,
  onLocaleChange: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // rememberSaveable keeps the chosen destination across configuration changes, starting at
  // Destination.Start on first launch.
  var destination by rememberSaveable { mutableStateOf(Destination.Start) }
  val context = LocalContext.current
  // viewModel() scopes each instance to the nearest ViewModelStoreOwner, so recompositions and
  // rotations reuse the same objects instead of building new ones through the factory.
  val usimViewModel: UsimViewModel = viewModel(factory = DolphinViewModels.factory)
  val licenceViewModel: LicenceViewModel = viewModel(factory = DolphinViewModels.factory)
  val settingsViewModel: SettingsViewModel = viewModel(factory = DolphinViewModels.factory)
  val appsViewModel: AppsViewModel = viewModel(factory = DolphinViewModels.factory)
  val filesViewModel: FilesViewModel = viewModel(factory = DolphinViewModels.factory)
  val loungeViewModel: LoungeViewModel = viewModel(factory = DolphinViewModels.factory)
  val updateViewModel: UpdateViewModel = viewModel(factory = DolphinViewModels.factory)
  val tweaksViewModel: TweaksViewModel = viewModel(factory = DolphinViewModels.factory)
  // Collection pauses while the lifecycle is below STARTED, so these values stay frozen while the
  // app is in the background.
  val usim by usimViewModel.state.collectAsStateWithLifecycle()
  val licence by licenceViewModel.state.collectAsStateWithLifecycle()
  val settings by settingsViewModel.state.collectAsStateWithLifecycle()
  val apps by appsViewModel.apps.collectAsStateWithLifecycle()
  val appQuery by appsViewModel.query.collectAsStateWithLifecycle()
  val displays by appsViewModel.displays.collectAsStateWithLifecycle()
  val files by filesViewModel.state.collectAsStateWithLifecycle()
  val lounge by loungeViewModel.state.collectAsStateWithLifecycle()
  val updates by updateViewModel.state.collectAsStateWithLifecycle()
  val tweaks by tweaksViewModel.state.collectAsStateWithLifecycle()

  // Check for a new release when Dolphin returns to the foreground.
  val lifecycleOwner = LocalLifecycleOwner.current
  // Keyed on the owner so the observer moves if the owner changes; onDispose removes it, which
  // keeps the owner from holding a stale observer. Adding an observer to an already resumed
  // lifecycle replays ON_RESUME, so a check also runs on first composition.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) updateViewModel.refresh()
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  // Resolved on each composition, so the title follows both destination and locale changes.
  val destinationTitle = stringResource(destination.title)
  // One flag drives the update badge on both the rail and the top bar.
  val updateAvailable = updates.update != null
  Row(
    modifier = modifier
      .fillMaxSize()
      .background(Dolphin.colors.abyss)
      .systemBarsPadding(),
    verticalAlignment = Alignment.Top
  ) {
    DolphinNavigationRail(
      current = destination,
      onSelect = { destination = it },
      updateAvailable = updateAvailable
    )
    Column(modifier = Modifier.fillMaxSize()) {
      // LocaleHelper.apply runs before the caller is told, and the remember key keeps the lambda
      // stable until the caller passes a new onLocaleChange.
      val setLocale = remember(onLocaleChange) {
        { tag: String -> LocaleHelper.apply(tag); onLocaleChange(tag) }
      }
      val updateUrl = updates.update?.url
      // Stays null while there is no update URL, so the top bar gets no click handler; it is
      // rebuilt only when the context or URL changes.
      val openUpdate = remember(context, updateUrl) { updateUrl?.let { url -> { openUrl(context, url) } } }
      DolphinTopBar(
        title = destinationTitle,
        currentLocale = currentLocale,
        updateAvailable = updateAvailable,
        onLocaleChange = setLocale,
        onUpdateClick = openUpdate,
      )
      Box(modifier = Modifier.fillMaxSize().background(Dolphin.colors.abyss)) {
        // New content fades in over 220 ms while sliding up from 1/24 of its height (480 px tall
        // starts 20 px low, from it / 24), and the old content fades out over 140 ms at the same
        // time.
        AnimatedContent(
          targetState = destination,
          transitionSpec = {
            (fadeIn(tween(220)) + slideInVertically(tween(240)) { it / 24 }) togetherWith
              fadeOut(tween(140))
          },
          label = "destination",
        ) { target ->
          when (target) {
            // Method references are remembered per view model so the lambda identity stays stable
            // and the screen can skip recomposition; onOpenConnection is a plain lambda that only
            // switches the destination.
            Destination.Home -> HomeScreen(
              connectionState = usim,
              licenceState = licence.state,
              onFixConnection = remember(usimViewModel) { usimViewModel::restoreConnectivity },
              onOpenConnection = { destination = Destination.Connection },
            )
            // Every connection control goes to usimViewModel; the Home screen's fix action and the
            // Tweaks screen's radio cycle call the same methods.
            Destination.Connection -> ConnectionScreen(
              state = usim,
              onRefresh = remember(usimViewModel) { usimViewModel::refresh },
              onRestore = remember(usimViewModel) { usimViewModel::restoreConnectivity },
              onCycleRadio = remember(usimViewModel) { usimViewModel::cycleRadio },
              onDismissReport = remember(usimViewModel) { usimViewModel::dismissReport },
              onRoamingChange = remember(usimViewModel) { usimViewModel::setRoamingPreference },
              onDataChange = remember(usimViewModel) { usimViewModel::setDataPreference },
              onAutoRestoreChange = remember(usimViewModel) { usimViewModel::setAutoRestore },
            )
            // Watchdog settings go to tweaksViewModel, while radio cycling is handled by
            // usimViewModel.
            Destination.Tweaks -> TweaksScreen(
              state = tweaks,
              onWatchdogEnabled = remember(tweaksViewModel) { tweaksViewModel::setWatchdogEnabled },
              onWatchdogThreshold = remember(tweaksViewModel) { tweaksViewModel::setWatchdogThreshold },
              onCycleRadio = remember(usimViewModel) { usimViewModel::cycleRadio },
            )
            // passengerDisplay is read as a plain property, not collected, so changes to it do not
            // trigger recomposition here.
            Destination.Apps -> AppsHubScreen(
              loungeState = lounge,
              apps = apps,
              appQuery = appQuery,
              displays = displays,
              passengerDisplay = appsViewModel.passengerDisplay,
              filesState = files,
              onLoungeReload = remember(loungeViewModel) { loungeViewModel::reload },
              onInstallListing = remember(context) { { listing: ApkListing -> openUrl(context, listing.url) } },
              onAppQueryChanged = remember(appsViewModel) { appsViewModel::onQueryChanged },
              onLaunchMain = remember(appsViewModel) { appsViewModel::launchMain },
              onLaunchPassenger = remember(appsViewModel) { appsViewModel::launchPassenger },
              onFilesRefresh = remember(filesViewModel) { filesViewModel::refresh },
              onOpenRoot = remember(filesViewModel) { filesViewModel::openRoot },
              onOpenFileEntry = remember(filesViewModel) { filesViewModel::openEntry },
              onFilesGoUp = remember(filesViewModel) { filesViewModel::goUp },
            )
            // The Telegram and device ID lambdas are not remembered, so each recomposition builds
            // new ones that hold the latest licence values.
            Destination.Licence -> LicenceScreen(
              state = licence,
              onCodeChanged = remember(licenceViewModel) { licenceViewModel::onCodeChanged },
              onActivate = remember(licenceViewModel) { licenceViewModel::activate },
              onOpenTelegram = { openUrl(context, licence.telegramUri) },
              onCopyDeviceId = { context.copyDeviceIdToClipboard(licence.deviceId) },
              onDeactivate = remember(licenceViewModel) { licenceViewModel::deactivate },
              onInstallUpdate = remember(context) { { url: String -> openUrl(context, url) } },
            )
            // onCopyDeviceId is keyed on settings, so a new settings state builds a new lambda
            // that holds the current deviceId.
            Destination.Settings -> SettingsScreen(
              state = settings,
              onAutoRestore = remember(settingsViewModel) { settingsViewModel::setAutoRestore },
              onKeepRoaming = remember(settingsViewModel) { settingsViewModel::setKeepRoaming },
              onKeepData = remember(settingsViewModel) { settingsViewModel::setKeepData },
              onApiBaseChanged = remember(settingsViewModel) { settingsViewModel::onApiBaseChanged },
              onSaveApiBase = remember(settingsViewModel) { settingsViewModel::saveApiBase },
              onCheckUpdates = remember(settingsViewModel) { settingsViewModel::checkForUpdates },
              onInstallUpdate = remember(context) { { url: String -> openUrl(context, url) } },
              onCopyDeviceId = remember(context, settings) {
                {
                  // The clip label is a fixed string; only the value changes.
                  copyToClipboard(context, "Dolphin device ID", settings.deviceId)
                  // The confirmation toast appears even if copyToClipboard returned early without
                  // a clipboard service.
                  Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                }
              },
              onReloadLicence = remember(settingsViewModel) { settingsViewModel::reloadLicence },
            )
          }
        }
      }
    }
  }
}

/**
 * Shared by the update, listing and Telegram actions: it hands the URL to whichever app can view
 * it.
 */
private fun openUrl(context: Context, url: String) {
  // A blank URL returns quietly, with no toast.
  if (url.isBlank()) return
  // runCatching turns any startActivity failure, such as no activity handling the URI, into a
  // short toast instead of a crash.
  runCatching {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }.onFailure {
    Toast.makeText(context, "No app can open that link", Toast.LENGTH_SHORT).show()
  }
}

/**
 * Puts plain text on the system clipboard under the given label.
 */
private fun copyToClipboard(context: Context, label: String, value: String) {
  // The safe cast returns without copying if the service is missing or of another type.
  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
  clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
}
