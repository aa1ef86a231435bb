/*
 * Immutable snapshot for the licence UI, starting as LicenceState.Unknown with empty strings, not
 * busy, and no message or update.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.data.licence.UpdateInfo

data class LicenceUiState(
    val state: LicenceState = LicenceState.Unknown,
    val deviceId: String = "",
    val telegramUri: String = "",
    val code: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val update: UpdateInfo? = null,
)
