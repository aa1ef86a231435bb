/*
 * Holds the device ID, fingerprint hash, major version, model and activation code as one
 * serializable body, and @SerialName maps most properties to snake_case keys.
 */
package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("fingerprint_hash") val fingerprintHash: String,
    @SerialName("major_version") val majorVersion: String,
    val model: String,
    @SerialName("activation_code") val activationCode: String,
)
