/*
 * Loads the APK catalogue and notice from the repository profile into a read-only LoungeUiState
 * flow. Loading runs once at construction and again on each reload call.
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

class LoungeViewModel(
    private val repository: LicenceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LoungeUiState())
    val state: StateFlow<LoungeUiState> = _state.asStateFlow()

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            // Clearing error here means a later successful load removes an earlier offline
            // message.
            _state.update { it.copy(loading = true, error = null) }
            val profile = repository.profile()
            _state.update {
                // A null profile sets only the error, so listings and notice from an earlier load
                // stay visible.
                if (profile == null) {
                    it.copy(loading = false, error = "Catalogue unavailable offline")
                } else {
                    it.copy(
                        loading = false,
                        listings = profile.apkLounge,
                        notice = profile.noticeEn,
                    )
                }
            }
        }
    }
}
