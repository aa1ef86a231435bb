/*
 * Holds the state of a USIM and connectivity recovery screen as one StateFlow that the view reads,
 * and turns user actions into calls on telemetry, connectivity actions and stored preferences.
 * Refresh, restore and radio cycle share the busy field as a guard: each starts only from Idle,
 * sets its own busy value, reloads the snapshot and then returns to Idle. A background loop
 * reloads the snapshot every 15 seconds while the screen is idle. Toggle values are read from
 * preferences once at start, and later changes are written to preferences before the state
 * changes.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.actions.ConnectivityActions
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import ae.mimeren.ivi.data.telemetry.TelemetryRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * USIM / connectivity recovery screen state.
 */
class UsimViewModel(
    private val telemetry: TelemetryRepository,
    private val actions: ConnectivityActions,
    private val preferences: DolphinPreferences,
) : ViewModel() {

    /**
     * Single source of truth for the screen; every change goes through update, so each copy starts
     * from the latest value even when several coroutines write.
     */
    private val _state = MutableStateFlow(UsimUiState())
    val state: StateFlow<UsimUiState> = _state.asStateFlow()

    /**
     * Kept so polling can be restarted without a second loop, and stopped in onCleared.
     */
    private var pollJob: Job? = null

    init {
        // Load persisted toggle values once, then do a first refresh and start polling.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    roamingPreference = preferences.keepRoamingOn.first(),
                    dataPreference = preferences.keepDataOn.first(),
                    autoRestore = preferences.autoRestoreOnBoot.first(),
                )
            }
        }
        refresh()
        startPolling()
    }

    private fun startPolling() {
        // Cancelling any earlier loop first keeps at most one poller running.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll load happens 15 seconds after start;
                // the initial load comes from the refresh call in init.
                delay(POLL_INTERVAL_MS)
                // Skipping while busy leaves snapshot loading to the running action, which reloads
                // the snapshot itself before returning to Idle.
                if (_state.value.busy == UsimBusy.Idle) loadSnapshot()
            }
        }
    }

    fun refresh() {
        // Returns silently when another action holds busy, so calls made during work are dropped
        // rather than queued.
        if (_state.value.busy != UsimBusy.Idle) return
        viewModelScope.launch {
            _state.update { it.copy(busy = UsimBusy.Refreshing) }
            loadSnapshot()
            _state.update { it.copy(busy = UsimBusy.Idle) }
        }
    }

    fun restoreConnectivity() {
        if (_state.value.busy != UsimBusy.Idle) return
        viewModelScope.launch {
            _state.update { it.copy(busy = UsimBusy.Restoring) }
            val report = actions.restoreConnectivity()
            loadSnapshot()
            // The report stays in lastReport until dismissReport clears it or the next restore or
            // cycle replaces it.
            _state.update { it.copy(busy = UsimBusy.Idle, lastReport = report) }
        }
    }

    fun cycleRadio() {
        if (_state.value.busy != UsimBusy.Idle) return
        viewModelScope.launch {
            _state.update { it.copy(busy = UsimBusy.Cycling) }
            val report = actions.cycleRadio()
            loadSnapshot()
            _state.update { it.copy(busy = UsimBusy.Idle, lastReport = report) }
        }
    }

    fun dismissReport() {
        _state.update { it.copy(lastReport = null) }
    }

    fun setRoamingPreference(enabled: Boolean) {
        viewModelScope.launch {
            // The state changes only after this write returns; if the write throws, the toggle
            // keeps its old value.
            preferences.setKeepRoaming(enabled)
            _state.update { it.copy(roamingPreference = enabled) }
        }
    }

    fun setDataPreference(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setKeepData(enabled)
            _state.update { it.copy(dataPreference = enabled) }
        }
    }

    fun setAutoRestore(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setAutoRestore(enabled)
            _state.update { it.copy(autoRestore = enabled) }
        }
    }

    /**
     * Does not touch busy; callers that need the guard set and clear it around this call.
     */
    private suspend fun loadSnapshot() {
        val snapshot = telemetry.usimSnapshot()
        // loadedOnce turns true on the first snapshot from any source, whether poll or action.
        _state.update { it.copy(snapshot = snapshot, loadedOnce = true) }
    }

    override fun onCleared() {
        // Stops the poll loop as the view model is torn down.
        pollJob?.cancel()
        super.onCleared()
    }

    private companion object {
        // Interval between background USIM snapshot polls.
        const val POLL_INTERVAL_MS = 15_000L
    }
}
