/*
 * Holds one immutable snapshot of the onboarding screen, which the view model replaces through
 * copy on each change.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceState

data class OnboardingUiState(
    val locale: String? = null,
    val licenceState: LicenceState = LicenceState.Unknown,
    val deviceId: String = "",
    val telegramUri: String = "",
    val code: String = "",
    val busy: Boolean = false,
    val message: String? = null,
)
