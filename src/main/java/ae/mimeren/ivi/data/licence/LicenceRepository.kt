package ae.mimeren.ivi.data.licence

import ae.mimeren.ivi.BuildConfig
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import kotlinx.coroutines.flow.first

class LicenceRepository(
    private val identity: DeviceIdentity,
    private val prefs: DolphinPreferences,
) {
    // Endpoint can be overridden via the stored API base override.
    @Volatile private var baseUrl: String = "https://api.headunit-service.example"
    /**
     * The lambda reads baseUrl each time it runs, so a later syncBaseUrl takes effect without
     * rebuilding the client.
     */
    private val api = LicenceApi { baseUrl }

    val deviceId: String get() = identity.deviceId
    val displayDeviceId: String get() = identity.displayId

    /** Telegram deep link that starts activation for this device. */
    fun telegramActivationUri(): String =
        "https://t.me/ExampleKeyHelper?start=activate_${identity.deviceId}"

    /**
     * Determine the licence state.
     * - No token stored -> Unlicensed
     * - Token stored but fingerprint changed since last successful check -> refresh
     * - Expiry in the past -> attempt refresh
     */
    suspend fun currentState(): LicenceState {
        val token = prefs.licenceToken.first()
        if (token == null) return LicenceState.Unlicensed

        val expiry = prefs.licenceExpiry.first() ?: 0L
        val prevFingerprint = prefs.licenceFingerprint.first()
        // A null stored fingerprint means no grant has been persisted yet, so no drift refresh
        // happens.
        if (prevFingerprint != null && prevFingerprint != identity.fingerprintHash) {
            // Identity drifted: refresh the grant before the expiry check; a refused refresh is the
            // state.
            refresh().let { if (it !is LicenceState.Active) return it }
        }

        // Seconds, to match the stored expiry; 1_700_000_000_500 ms becomes 1_700_000_000.
        val nowSec = System.currentTimeMillis() / 1000
        return when {
            // An expiry of 0 is reported as expired without a refresh call.
            expiry == 0L -> LicenceState.Active(expiry, offline = true)
            expiry > nowSec -> LicenceState.Active(expiry, offline = false)
            // A failed refresh already falls back to the stored expiry, offline.
            else -> refresh()
        }
    }

    /** Activate a Telegram activation code: bind + store token. */
    suspend fun activate(activationCode: String): LicenceState {
        syncBaseUrl()
        val req = ActivationRequest(
            deviceId = identity.deviceId,
            fingerprintHash = identity.fingerprintHash,
            majorVersion = identity.majorVersion,
            model = identity.model,
            activationCode = activationCode.trim().uppercase(),
        )
        return when (val r = api.activate(req)) {
            is ApiResult.Ok -> persist(r.value)
            is ApiResult.Failure -> when (r.httpCode) {
                404 -> LicenceState.Error("Activation code not found")
                409 -> LicenceState.RebindRequired("Code already bound to another head unit")
                else -> LicenceState.Error(r.message)
            }
        }
    }

    /** Silent refresh with stored token. Returns Unlicensed on auth failure. */
    suspend fun refresh(): LicenceState {
        syncBaseUrl()
        val token = prefs.licenceToken.first() ?: return LicenceState.Unlicensed
        val req = RefreshRequest(
            deviceId = identity.deviceId,
            fingerprintHash = identity.fingerprintHash,
            majorVersion = identity.majorVersion,
        )
        return when (val r = api.refresh(req, token)) {
            is ApiResult.Ok -> persist(r.value)
            is ApiResult.Failure -> when (r.httpCode) {
                // Clearing the grant makes the next currentState return Unlicensed without a
                // network call.
                401, 403 -> {
                    prefs.clearGrant()
                    LicenceState.Unlicensed
                }
                409 -> LicenceState.RebindRequired("Device identity changed; re-activate")
                else -> {
                    // Other failures: fall back to the stored expiry.
                    val exp = prefs.licenceExpiry.first() ?: 0L
                    LicenceState.Active(exp, offline = true)
                }
            }
        }
    }

    suspend fun deactivate() {
        prefs.clearGrant()
    }

    suspend fun checkUpdate(channel: String = "stable"): UpdateInfo? {
        syncBaseUrl()
        val token = prefs.licenceToken.first()
        val r = api.checkUpdate(BuildConfig.VERSION_CODE, channel, token)
        // Only a strictly higher version code counts; an equal one or any failure gives null.
        return if (r is ApiResult.Ok && r.value.versionCode > BuildConfig.VERSION_CODE) r.value else null
    }

    suspend fun profile(): DolphinProfile? {
        syncBaseUrl()
        val token = prefs.licenceToken.first()
        val r = api.profile(token)
        return if (r is ApiResult.Ok) r.value else null
    }

    private suspend fun persist(grant: GrantResponse): LicenceState {
        // A rebind response stores nothing, so the previous token, expiry and fingerprint stay as
        // they were.
        if (grant.rebindRequired) return LicenceState.RebindRequired("Server requires re-binding this head unit")
        // Storing the current fingerprint here is what stops the drift check in currentState from
        // refreshing again on the next call.
        prefs.storeGrant(grant.token, grant.expiresAt, identity.fingerprintHash)
        return LicenceState.Active(grant.expiresAt, offline = false)
    }

    private suspend fun syncBaseUrl() {
        val override = prefs.apiBaseOverride.first()
        // A blank override counts as unset.
        baseUrl = if (override.isNullOrBlank()) "https://api.headunit-service.example" else override
    }
}
