/*
 * Stores and reads user settings, modem watchdog state and a licence grant through the context's
 * dataStore. Reads are Flows mapped from the store's data, and each gives a default or null when
 * its key is absent. A few blocking reads take the first snapshot for callers that cannot suspend.
 * Writes are suspend setters, and each one runs a single edit. The auto-restore, watchdog-enable
 * and threshold defaults are written in both the Flow and the blocking read, so changing one of
 * them means changing both.
 */
package ae.mimeren.ivi.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * User preferences backed by Preferences DataStore.
 *
 * Licence grant is persisted here too.
 */
class DolphinPreferences(private val context: Context) {

    // --- Flows -------------------------------------------------------------

    val autoRestoreOnBoot: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.AUTO_RESTORE] ?: true }

    /**
     * An absent key reads as true here and for keepDataOn, so both settings stay on until they are
     * explicitly set false.
     */
    val keepRoamingOn: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.KEEP_ROAMING] ?: true }

    val keepDataOn: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.KEEP_DATA] ?: true }

    /**
     * Null when no override is stored; stored values are already trimmed and stripped of trailing
     * slashes by setApiBase.
     */
    val apiBaseOverride: Flow<String?> =
        context.dataStore.data.map { it[Keys.API_BASE] }

    // In-app language preference, stored as a locale tag; null when unset.
    val appLocale: Flow<String?> =
        context.dataStore.data.map { it[Keys.APP_LOCALE] }

    /**
     * Blocks the calling thread until the first snapshot is read, and returns only that value
     * without observing later changes.
     */
    fun appLocaleBlocking(): String? = runBlocking {
        context.dataStore.data.first()[Keys.APP_LOCALE]
    }

    val licenceToken: Flow<String?> = context.dataStore.data.map { it[Keys.LICENCE_TOKEN] }
    /**
     * Expiry is kept in epoch seconds, as passed to storeGrant, not milliseconds.
     */
    val licenceExpiry: Flow<Long?> = context.dataStore.data.map { it[Keys.LICENCE_EXPIRY] }
    val licenceFingerprint: Flow<String?> =
        context.dataStore.data.map { it[Keys.LICENCE_FINGERPRINT] }

    // --- Updates -----------------------------------------------------------

    suspend fun setAutoRestore(enabled: Boolean) = put(Keys.AUTO_RESTORE, enabled)
    suspend fun setKeepRoaming(enabled: Boolean) = put(Keys.KEEP_ROAMING, enabled)
    suspend fun setKeepData(enabled: Boolean) = put(Keys.KEEP_DATA, enabled)

    // Modem watchdog: enable flag (off by default), threshold in minutes
    // (clamped to 2..30 when set) and the time of the last action.
    val modemWatchdogEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.MODEM_WATCHDOG] ?: false }
    /**
     * A default of 5 is returned until a threshold is set; the blocking read uses the same
     * default.
     */
    val modemWatchdogThresholdMinutes: Flow<Int> =
        context.dataStore.data.map { it[Keys.MODEM_WATCHDOG_THRESHOLD] ?: 5 }
    val modemWatchdogLastAction: Flow<Long> =
        context.dataStore.data.map { it[Keys.MODEM_WATCHDOG_LAST_ACTION] ?: 0L }

    suspend fun setModemWatchdogEnabled(enabled: Boolean) =
        put(Keys.MODEM_WATCHDOG, enabled)

    /**
     * Out-of-range input is clamped rather than rejected: 1 is stored as 2, 45 as 30, and 10
     * unchanged.
     */
    suspend fun setModemWatchdogThresholdMinutes(minutes: Int) =
        putInt(Keys.MODEM_WATCHDOG_THRESHOLD, minutes.coerceIn(2, 30))

    suspend fun setModemWatchdogLastAction(epochMillis: Long) =
        putLong(Keys.MODEM_WATCHDOG_LAST_ACTION, epochMillis)

    /**
     * A null or blank tag removes the key, so appLocale then emits null.
     */
    suspend fun setAppLocale(tag: String?) = putString(Keys.APP_LOCALE, tag)

    /**
     * A null or blank URL removes the override; otherwise " host/api// " is stored as "host/api".
     */
    suspend fun setApiBase(url: String?) {
        context.dataStore.edit { prefs ->
            if (url.isNullOrBlank()) prefs.remove(Keys.API_BASE)
            else prefs[Keys.API_BASE] = url.trim().trimEnd('/')
        }
    }

    /**
     * All three values are written in one edit, so readers of the store see either the whole new
     * grant or the old state.
     */
    suspend fun storeGrant(token: String, expiryEpochSeconds: Long, fingerprintHash: String) {
        context.dataStore.edit {
            it[Keys.LICENCE_TOKEN] = token
            it[Keys.LICENCE_EXPIRY] = expiryEpochSeconds
            it[Keys.LICENCE_FINGERPRINT] = fingerprintHash
        }
    }

    /**
     * The three keys are removed in one edit, after which each licence Flow emits null.
     */
    suspend fun clearGrant() {
        context.dataStore.edit {
            it.remove(Keys.LICENCE_TOKEN)
            it.remove(Keys.LICENCE_EXPIRY)
            it.remove(Keys.LICENCE_FINGERPRINT)
        }
    }

    // --- Synchronous reads -------------------------------------------------
    //
    // Blocking reads for callers that cannot suspend.

    /** Blocking read of the auto-restore preference. Call off the main thread. */
    @Throws(InterruptedException::class)
    fun autoRestoreBlocking(): Boolean = runBlocking {
        // A default of true must stay equal to the autoRestoreOnBoot Flow default.
        context.dataStore.data.first()[Keys.AUTO_RESTORE] ?: true
    }

    /** Blocking read of the modem-watchdog enable flag (default off). */
    fun modemWatchdogEnabledBlocking(): Boolean = runBlocking {
        // A default of false must stay equal to the modemWatchdogEnabled Flow default.
        context.dataStore.data.first()[Keys.MODEM_WATCHDOG] ?: false
    }

    /** Blocking read of the degradation threshold in minutes (default 5). */
    @Throws(InterruptedException::class)
    fun modemWatchdogThresholdBlocking(): Int = runBlocking {
        context.dataStore.data.first()[Keys.MODEM_WATCHDOG_THRESHOLD] ?: 5
    }

    // --- Helpers -----------------------------------------------------------

    private suspend fun put(key: Preferences.Key<Boolean>, value: Boolean) {
        // Each helper call is its own edit, so consecutive setter calls are not grouped into one
        // transaction.
        context.dataStore.edit { it[key] = value }
    }

    /**
     * Blank strings are treated like null and clear the key instead of storing an empty value.
     */
    private suspend fun putString(key: Preferences.Key<String>, value: String?) {
        context.dataStore.edit { prefs ->
            if (value.isNullOrBlank()) prefs.remove(key) else prefs[key] = value
        }
    }

    private suspend fun putInt(key: Preferences.Key<Int>, value: Int) {
        context.dataStore.edit { it[key] = value }
    }

    private suspend fun putLong(key: Preferences.Key<Long>, value: Long) {
        context.dataStore.edit { it[key] = value }
    }

    /**
     * The string names identify the stored entries, so renaming one leaves values saved under the
     * old name unread.
     */
    private object Keys {
        val APP_LOCALE = stringPreferencesKey("app_locale")
        val AUTO_RESTORE = booleanPreferencesKey("auto_restore_on_boot")
        val KEEP_ROAMING = booleanPreferencesKey("keep_roaming_on")
        val KEEP_DATA = booleanPreferencesKey("keep_data_on")
        val API_BASE = stringPreferencesKey("api_base_override")
        val LICENCE_TOKEN = stringPreferencesKey("licence_token")
        val LICENCE_EXPIRY = longPreferencesKey("licence_expiry")
        val LICENCE_FINGERPRINT = stringPreferencesKey("licence_fingerprint")
        val MODEM_WATCHDOG = booleanPreferencesKey("modem_watchdog_enabled")
        val MODEM_WATCHDOG_THRESHOLD = intPreferencesKey("modem_watchdog_threshold_min")
        val MODEM_WATCHDOG_LAST_ACTION = longPreferencesKey("modem_watchdog_last_action")
    }
}
