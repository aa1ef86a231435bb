/*
 * Update check result, in-progress flag, and whether any check has completed.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.UpdateInfo

data class UpdateUiState(
    val update: UpdateInfo? = null,
    val checking: Boolean = false,
    val checkedOnce: Boolean = false,
)
