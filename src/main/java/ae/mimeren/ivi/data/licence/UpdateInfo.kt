/*
 * Describes an app version with its download url and sha256 value, mapped through
 * kotlinx.serialization.
 */
package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When notes or mandatory is missing from decoded input, it takes its default: an empty string or
 * false.
 */
@Serializable
data class UpdateInfo(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String = "",
    val mandatory: Boolean = false,
)
