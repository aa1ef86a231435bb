package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.actions.ActionReport
import ae.mimeren.ivi.data.model.UsimSnapshot

/** All USIM-panel state in one immutable snapshot. */
data class UsimUiState(
    val snapshot: UsimSnapshot = UsimSnapshot.EMPTY,
    val busy: UsimBusy = UsimBusy.Idle,
    /** Last completed action's outcome, null until one runs. */
    val lastReport: ActionReport? = null,
    // User preferences:
    val roamingPreference: Boolean = true,   // "enable roaming" preference
    val dataPreference: Boolean = true,      // "enable data" preference (default ON)
    val autoRestore: Boolean = true,
    val loadedOnce: Boolean = false
)
