/*
 * Drives the onboarding screen by keeping one OnboardingUiState in a MutableStateFlow and exposing
 * it read-only as state. Every action builds a new snapshot with copy inside update. Licence work
 * goes through the repository: init loads the saved locale and current licence, activate submits a
 * trimmed code and reloadLicence refetches, with busy set around the suspending calls.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.LicenceRepository
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import ae.mimeren.ivi.data.prefs.LocaleHelper
import ae.mimeren.ivi.ui.onboarding.copyDeviceIdToClipboard

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val app: Application,
    private val preferences: DolphinPreferences,
    private val repository: LicenceRepository,
) : ViewModel() {
    /**
     * Device id and activation link are read when the view model is built, so they are present at
     * once; locale and licence stay null and Unknown until init's coroutine finishes.
     */
    private val _state = MutableStateFlow(
        OnboardingUiState(
            deviceId = repository.displayDeviceId,
            telegramUri = repository.telegramActivationUri(),
        ),
    )
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // first() reads only the locale stored now, so later preference changes reach state
            // only through selectLocale.
            val locale = preferences.appLocale.first()
            val licence = repository.currentState()
            _state.update { it.copy(locale = locale, licenceState = licence) }
        }
    }

    fun selectLocale(tag: String) {
        viewModelScope.launch {
            preferences.setAppLocale(tag)
            LocaleHelper.apply(tag)
            _state.update { it.copy(locale = tag) }
        }
    }

    fun openTelegram() {
    }

    fun copyDeviceId() {
        app.copyDeviceIdToClipboard(_state.value.deviceId)
    }

    fun onCodeChanged(value: String) {
        // Typing clears any earlier error or prompt.
        _state.update { it.copy(code = value, message = null) }
    }

    fun activate() {
        // Whitespace-only input counts as empty, so "  " shows the prompt without calling the
        // repository or setting busy.
        val code = _state.value.code.trim()
        if (code.isEmpty()) {
            _state.update { it.copy(message = "Enter the code the bot sent you") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val result = repository.activate(code)
            // Active clears the message, Error shows its message, RebindRequired shows its reason,
            // and any other state leaves it null; busy is reset in this same update.
            _state.update {
                it.copy(
                    licenceState = result,
                    busy = false,
                    message = when (result) {
                        is LicenceState.Active -> null
                        is LicenceState.Error -> result.message
                        is LicenceState.RebindRequired -> result.reason
                        else -> null
                    },
                )
            }
        }
    }

    fun reloadLicence() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            val current = repository.currentState()
            _state.update { it.copy(busy = false, licenceState = current) }
        }
    }
}
