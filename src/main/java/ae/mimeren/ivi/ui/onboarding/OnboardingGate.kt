/*
 * Picks the onboarding screen from the view model's state: the language picker until a locale is
 * set, then the licence screen until the licence is active, then the main root.
 */
package ae.mimeren.ivi.ui.onboarding

import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.ui.DolphinRoot
import ae.mimeren.ivi.ui.vm.DolphinViewModels
import ae.mimeren.ivi.ui.vm.OnboardingViewModel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun OnboardingGate() {
    val viewModel: OnboardingViewModel = viewModel(factory = DolphinViewModels.factory)
    // Each new state causes recomposition, which re-runs the branch choice below.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Branch order matters: locale is checked first, so the licence screen only appears once a
    // locale exists. The main root still falls back to "en" because the delegated state cannot be
    // smart-cast.
    when {
        state.locale == null -> LanguagePickerScreen(onSelect = viewModel::selectLocale)
        // Any non-Active licence state stays here, and a null message is passed as an empty
        // string.
        state.licenceState !is LicenceState.Active -> LicenceOnboardingScreen(
            licenceState = state.licenceState,
            deviceId = state.deviceId,
            telegramUri = state.telegramUri,
            code = state.code,
            busy = state.busy,
            message = state.message.orEmpty(),
            onCodeChanged = viewModel::onCodeChanged,
            onActivate = viewModel::activate,
            onOpenTelegram = viewModel::openTelegram,
            onCopyDeviceId = viewModel::copyDeviceId,
            onReload = viewModel::reloadLicence,
        )

        else -> DolphinRoot(
            currentLocale = state.locale ?: "en",
            onLocaleChange = viewModel::selectLocale,
        )
    }
}
