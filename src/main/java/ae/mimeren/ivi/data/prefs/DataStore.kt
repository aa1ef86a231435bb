package ae.mimeren.ivi.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and written by [DolphinPreferences]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "dolphin")
