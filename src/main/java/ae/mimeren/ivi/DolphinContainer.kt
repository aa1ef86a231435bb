/*
 * Holds one instance of each repository and action class, built in declaration order when the
 * container is made; licences takes the preferences instance built above it, so that property has
 * to stay below preferences.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.data.actions.ConnectivityActions
import ae.mimeren.ivi.data.actions.DisplayActions
import ae.mimeren.ivi.data.files.FileRepository
import ae.mimeren.ivi.data.licence.DeviceIdentity
import ae.mimeren.ivi.data.licence.LicenceRepository
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import ae.mimeren.ivi.data.telemetry.TelemetryRepository
import android.content.Context

/** The app's repositories and actions, built once per process. */
class DolphinContainer(context: Context) {
    val preferences = DolphinPreferences(context)
    val telemetry = TelemetryRepository(context)
    val actions = ConnectivityActions(context)
    val displayActions = DisplayActions(context)
    val licences = LicenceRepository(DeviceIdentity.of(context), preferences)
    val files = FileRepository()
}
