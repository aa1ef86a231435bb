/*
 * Keeps the installed-package list, a search query and the car displays found by DisplayActions,
 * each exposed as a read-only StateFlow. On creation a coroutine loads the app list on the IO
 * dispatcher and then starts display discovery. Launch requests pick a display id from the current
 * display list and report the outcome in a short toast. The query is only stored here, and nothing
 * in this class filters the apps by it.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.actions.CarDisplay
import ae.mimeren.ivi.data.actions.DisplayActions

import android.content.Context
import android.content.pm.ApplicationInfo
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Installed apps + per-display launching. */
class AppsViewModel(
    private val context: Context,
    private val displayActions: DisplayActions
) : ViewModel() {

    private val _apps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val apps: StateFlow<List<InstalledApp>> = _apps.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _displays = MutableStateFlow<List<CarDisplay>>(emptyList())
    val displays: StateFlow<List<CarDisplay>> = _displays.asStateFlow()

    init {
        // Apps load first, and refreshDisplays then starts its own coroutine, so displays can
        // still be empty after apps appear.
        viewModelScope.launch {
            _apps.value = loadApps()
            refreshDisplays()
        }
    }

    /**
     * This is worked out again from the current display list on every read, so it follows the
     * latest discovery.
     */
    val passengerDisplay: CarDisplay?
        get() = displayActions.passengerDisplay(_displays.value)

    fun onQueryChanged(value: String) { _query.value = value }

    fun refreshDisplays() {
        viewModelScope.launch { _displays.value = displayActions.discoverDisplays() }
    }

    fun launchMain(packageName: String) {
        // Before discovery finishes, mainDisplay is given an empty list.
        launchOnDisplay(packageName, displayActions.mainDisplay(_displays.value).id)
    }

    fun launchPassenger(packageName: String) {
        val passenger = displayActions.passengerDisplay(_displays.value)
        // Without a passenger display, the user sees a toast and nothing is launched.
        if (passenger == null) {
            toast(context.getString(R.string.apps_passenger_missing))
            return
        }
        launchOnDisplay(packageName, passenger.id)
    }

    private fun launchOnDisplay(packageName: String, displayId: Int) {
        viewModelScope.launch {
            val result = displayActions.launchOnDisplay(packageName, displayId)
            // The result message is shown whether the launch succeeded or not.
            toast(result.message)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Any exception from the package manager yields an empty list, so a failure looks the same as
     * having no apps. The sort is case-insensitive, so "camera" comes before "Maps".
     */
    private suspend fun loadApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        runCatching {
            pm.getInstalledPackages(0)
                .map { info ->
                    val appInfo = info.applicationInfo
                    // A package with no applicationInfo is labelled by its package name, counted
                    // as non-system and treated as enabled.
                    val label = appInfo?.loadLabel(pm)?.toString() ?: info.packageName
                    val isSystem = appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    InstalledApp(
                        label = label,
                        packageName = info.packageName,
                        versionName = info.versionName ?: "-",
                        system = isSystem,
                        enabled = appInfo?.enabled ?: true
                    )
                }
                .sortedBy { it.label.lowercase() }
        }.getOrDefault(emptyList())
    }
}
