/*
 * Holds the settings screen state in one StateFlow and keeps it in step with stored preferences
 * and licence data. The init block reads each preference and the licence once to fill the state.
 * Toggle setters change the state first and then launch the storage write, so the screen does not
 * wait for storage. API base text changes only in state until saveApiBase stores it.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceRepository
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val preferences: DolphinPreferences,
    private val licences: LicenceRepository,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so fields not named keep their previous values.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val licence = licences.currentState()
            // first() takes only the value stored now, so later preference changes are not picked
            // up here.
            _state.update { prev ->
                prev.copy(
                    autoRestore = preferences.autoRestoreOnBoot.first(),
                    keepRoaming = preferences.keepRoamingOn.first(),
                    keepData = preferences.keepDataOn.first(),
                    apiBase = preferences.apiBaseOverride.first().orEmpty(),
                    licenceState = licence,
                    deviceId = licences.displayDeviceId,
                )
            }
        }
    }

    fun setAutoRestore(value: Boolean) {
        _state.update { it.copy(autoRestore = value) }
        update { preferences.setAutoRestore(value) }
    }

    fun setKeepRoaming(value: Boolean) {
        _state.update { it.copy(keepRoaming = value) }
        update { preferences.setKeepRoaming(value) }
    }

    fun setKeepData(value: Boolean) {
        _state.update { it.copy(keepData = value) }
        update { preferences.setKeepData(value) }
    }

    fun onApiBaseChanged(value: String) {
        // Editing clears saved, so an earlier save confirmation no longer applies to the changed
        // text.
        _state.update { it.copy(apiBase = value, saved = false) }
    }

    fun saveApiBase() {
        val value = _state.value.apiBase.trim()
        // Trimmed blank text is stored as null, so "  " clears the override instead of storing
        // spaces.
        update { preferences.setApiBase(value.ifBlank { null }) }
        // saved turns true once the write is launched, before it finishes.
        _state.update { it.copy(saved = true) }
    }

    fun checkForUpdates() {
        viewModelScope.launch {
            // updateChecking stays true while the suspending check runs.
            _state.update { it.copy(updateChecking = true) }
            val update = licences.checkUpdate()
            _state.update {
                it.copy(
                    update = update,
                    updateChecking = false,
                )
            }
        }
    }

    fun reloadLicence() {
        viewModelScope.launch {
            _state.update { it.copy(licenceState = licences.currentState()) }
        }
    }

    // Runs a suspending preference write in the view model scope.
    private fun update(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }
}
