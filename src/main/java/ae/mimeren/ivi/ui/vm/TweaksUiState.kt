/*
 * Immutable tweaks-screen state: the watchdog is off by default with a five-minute threshold, and
 * no vehicle identity is set.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.model.VehicleIdentity

data class TweaksUiState(
    val watchdogEnabled: Boolean = false,
    val watchdogThresholdMinutes: Int = 5,
    val watchdogLastAction: Long = 0L,
    val vehicle: VehicleIdentity? = null,
)
