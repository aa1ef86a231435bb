/*
 * Holds the settings screen's state as one immutable value; by default all three toggles are on,
 * strings are empty, the licence is Unknown and no update is held.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.data.licence.UpdateInfo

data class SettingsUiState(
    val autoRestore: Boolean = true,
    val keepRoaming: Boolean = true,
    val keepData: Boolean = true,
    val apiBase: String = "",
    val saved: Boolean = false,
    val licenceState: LicenceState = LicenceState.Unknown,
    val deviceId: String = "",
    val update: UpdateInfo? = null,
    val updateChecking: Boolean = false,
)
