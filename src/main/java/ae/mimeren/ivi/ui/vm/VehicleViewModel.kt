/*
 * Loads the vehicle's identity from telemetry once, when the view model is created, and exposes it
 * as an observable state flow; observers see null until that read finishes.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.model.VehicleIdentity
import ae.mimeren.ivi.data.telemetry.TelemetryRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Vehicle-level facts. One-shot read at creation. */
class VehicleViewModel(
    private val telemetry: TelemetryRepository
) : ViewModel() {

    private val _identity = MutableStateFlow<VehicleIdentity?>(null)
    val identity: StateFlow<VehicleIdentity?> = _identity.asStateFlow()

    init {
        // Tied to viewModelScope, so the read is cancelled if the view model is cleared before it
        // returns.
        viewModelScope.launch {
            _identity.value = telemetry.vehicleIdentity()
        }
    }
}
