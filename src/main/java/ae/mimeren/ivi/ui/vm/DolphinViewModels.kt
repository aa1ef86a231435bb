/*
 * Builds one ViewModelProvider factory whose initializers construct each view model from the
 * dependencies in a DolphinContainer and, where needed, the Application. Each initializer gets the
 * container from the creation extras through CONTAINER_KEY and falls back to the application's
 * container otherwise. Either helper throws if the Application it needs is not in the extras.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.DolphinContainer
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

// Optional CreationExtras key carrying the DolphinContainer; without it the application's container is used.
private val CONTAINER_KEY = object : CreationExtras.Key<DolphinContainer> {}

object DolphinViewModels {

    /**
     * The Dolphin [ViewModelProvider.Factory], built with an initializer per ViewModel.
     */
    val factory: ViewModelProvider.Factory = viewModelFactory {
        // Each container() call repeats the extras lookup.
        initializer { UsimViewModel(container().telemetry, container().actions, container().preferences) }
        initializer { LicenceViewModel(container().licences) }
        initializer { SettingsViewModel(container().preferences, container().licences) }
        initializer { VehicleViewModel(container().telemetry) }
        // The Application serves as the Context, so the package queries and toasts in
        // AppsViewModel never use an activity context.
        initializer { AppsViewModel(application(), container().displayActions) }
        initializer { FilesViewModel(application(), container().files) }
        initializer { LoungeViewModel(container().licences) }
        initializer {
            OnboardingViewModel(
                app = application(),
                preferences = container().preferences,
                repository = container().licences
            )
        }
        initializer { UpdateViewModel(container().licences) }
        initializer {
            TweaksViewModel(
                app = application(),
                preferences = container().preferences,
                telemetry = container().telemetry
            )
        }
    }

    /**
     * Extension on [CreationExtras] so each initializer lambda can reach the application and the
     * container without capturing either.
     */
    private fun CreationExtras.application(): Application =
        this[APPLICATION_KEY] ?: error("Dolphin ViewModels require an Application-scoped CreationExtras")

    /**
     * When CONTAINER_KEY is present, the Application is not consulted here, so a missing
     * APPLICATION_KEY only fails in the fallback or in initializers that call application()
     * themselves.
     */
    private fun CreationExtras.container(): DolphinContainer =
        this[CONTAINER_KEY] ?: DolphinApp.container(application())
}
