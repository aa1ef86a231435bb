package ae.mimeren.ivi.data.licence

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Derives a stable, salted identity from ANDROID_ID, the device model and the build
 * fingerprint. The result is computed once and cached for the process.
 */
class DeviceIdentity private constructor(
    val deviceId: String,        // 16 uppercase hex chars (64-bit)
    val fingerprintHash: String, // first 32 hex chars of a salted SHA-256 of the build fingerprint
    val majorVersion: String,    // major Android release, e.g. "11"
    val model: String,           // Build.MODEL
) {
    /** Format as XXXX-XXXX-XXXX-XXXX. */
    val displayId: String
        get() = deviceId.chunked(4).joinToString("-")

    companion object {
        private const val SALT = "vendor.example/v1"

        @Volatile
        private var cached: DeviceIdentity? = null

        // The second check under the lock stops concurrent first callers from building twice.
        // Volatile ensures the unlocked read sees a complete instance.
        fun of(context: Context): DeviceIdentity = cached ?: synchronized(this) {
            cached ?: build(context).also { cached = it }
        }

        private fun build(context: Context): DeviceIdentity {
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )?.takeIf { it.isNotBlank() } ?: "unknown-android-id"

            val fingerprint = Build.FINGERPRINT.ifBlank { "unknown-fingerprint" }

            val deviceId = sha256("$SALT|$androidId|${Build.MODEL}").uppercase().take(16)
            val fingerprintHash = sha256("$SALT|$fingerprint").take(32)

            // substringBefore keeps the whole string when there is no dot: "12.1" gives "12" and
            // "11" stays "11".
            return DeviceIdentity(
                deviceId = deviceId,
                fingerprintHash = fingerprintHash,
                majorVersion = Build.VERSION.RELEASE.substringBefore('.'),
                model = Build.MODEL,
            )
        }

        // Java's %02x formats a negative byte as its unsigned value, so each byte gives exactly
        // two characters, or 64 lowercase hex characters in all.
        private fun sha256(input: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
