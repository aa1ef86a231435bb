package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Licence grant reply: the issued token, its expiry, the licence it
 * belongs to and its status.
 */
@Serializable
data class GrantResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("licence_id") val licenceId: String,
    val status: String,
    /**
     * Optional in the payload; false when absent.
     */
    @SerialName("rebind_required") val rebindRequired: Boolean = false,
)
