/*
 * Drives a licence screen through a single LicenceUiState flow, exposed read-only and seeded with
 * the repository's device id and activation link. Each action launches in viewModelScope, sets
 * busy, awaits the repository, then writes the result back. Construction calls reload right away.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceRepository
import ae.mimeren.ivi.data.licence.LicenceState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LicenceViewModel(
    private val repository: LicenceRepository,
) : ViewModel() {

    /**
     * Both values are read synchronously during construction, so the first emitted state already
     * holds them.
     */
    private val _state = MutableStateFlow(
        LicenceUiState(
            deviceId = repository.displayDeviceId,
            telegramUri = repository.telegramActivationUri(),
        )
    )
    val state: StateFlow<LicenceUiState> = _state.asStateFlow()

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val current = repository.currentState()
            // The update check starts only after currentState returns, and busy stays true across
            // both calls.
            val update = repository.checkUpdate()
            _state.update { it.copy(state = current, busy = false, update = update) }
        }
    }

    fun onCodeChanged(value: String) = _state.update { it.copy(code = value, message = null) }

    fun activate() {
        val code = _state.value.code.trim()
        // Input that is blank after trimming never reaches the repository, and no coroutine is
        // launched.
        if (code.isEmpty()) {
            _state.update { it.copy(message = "Enter the code the bot sent you") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val result = repository.activate(code)
            // Only Active, Error and RebindRequired show text; any other result clears the
            // message.
            _state.update {
                it.copy(
                    busy = false,
                    state = result,
                    message = when (result) {
                        is LicenceState.Active -> "Licence active"
                        is LicenceState.Error -> result.message
                        is LicenceState.RebindRequired -> result.reason
                        else -> null
                    },
                )
            }
        }
    }

    fun deactivate() {
        viewModelScope.launch {
            repository.deactivate()
            // The state becomes Unlicensed locally without re-reading the repository, and busy is
            // left unchanged.
            _state.update { it.copy(state = LicenceState.Unlicensed, message = "Licence cleared") }
        }
    }
}
