/*
 * Holds the tweaks screen state for the modem watchdog and the vehicle identity, filled once at
 * creation from preferences and telemetry. Each setter changes the state flow at once, so the
 * screen reacts without waiting, then saves the value in viewModelScope.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.prefs.DolphinPreferences
import ae.mimeren.ivi.data.telemetry.TelemetryRepository
import ae.mimeren.ivi.service.ModemWatchdogService
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TweaksViewModel(
    private val app: Application,
    private val preferences: DolphinPreferences,
    private val telemetry: TelemetryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(TweaksUiState())
    val state: StateFlow<TweaksUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Values are read inside the update, so a lost race reads them again.
            _state.update {
                it.copy(
                    watchdogEnabled = preferences.modemWatchdogEnabled.first(),
                    watchdogThresholdMinutes = preferences.modemWatchdogThresholdMinutes.first(),
                    watchdogLastAction = preferences.modemWatchdogLastAction.first(),
                    vehicle = telemetry.vehicleIdentity(),
                )
            }
        }
    }

    fun setWatchdogEnabled(enabled: Boolean) {
        _state.update { it.copy(watchdogEnabled = enabled) }
        viewModelScope.launch {
            preferences.setModemWatchdogEnabled(enabled)
            // Starting or stopping the service runs only after the preference write has completed,
            // inside the same coroutine.
            if (enabled) ModemWatchdogService.start(app)
            else ModemWatchdogService.stop(app)
        }
    }

    fun setWatchdogThreshold(minutes: Int) {
        // Keeps the threshold within 2 to 30 minutes: 1 becomes 2, 45 becomes 30, 10 stays 10.
        val clamped = minutes.coerceIn(2, 30)
        // The state gets the clamped value, not the raw input, so the screen and the saved
        // preference agree.
        _state.update { it.copy(watchdogThresholdMinutes = clamped) }
        viewModelScope.launch {
            preferences.setModemWatchdogThresholdMinutes(clamped)
        }
    }
}
