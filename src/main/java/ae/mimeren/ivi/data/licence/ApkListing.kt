package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A catalog entry describing a downloadable APK. */
@Serializable
data class ApkListing(
    val id: String,
    val name: String,
    @SerialName("name_native") val nameNative: String = "",
    @SerialName("package_name") val packageName: String,
    @SerialName("version_name") val versionName: String,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val category: String = "general",
    val url: String = "",
    val sha256: String = "",
    val description: String = "",
)
