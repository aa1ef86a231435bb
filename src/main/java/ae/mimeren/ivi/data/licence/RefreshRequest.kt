/*
 * Holds a device id, fingerprint hash and major version as a kotlinx.serialization type using
 * snake_case JSON keys.
 */
package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("fingerprint_hash") val fingerprintHash: String,
    @SerialName("major_version") val majorVersion: String,
)
