/*
 * Runs an update check through the licence repository on creation and on each refresh, publishing
 * the result and progress flags as state.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val repository: LicenceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(checking = true) }
            val result = repository.checkUpdate()
            // Clears checking only after checkUpdate returns. Overlapping refreshes each launch
            // their own check, so whichever finishes last sets update.
            _state.update { it.copy(update = result, checking = false, checkedOnce = true) }
        }
    }
}
