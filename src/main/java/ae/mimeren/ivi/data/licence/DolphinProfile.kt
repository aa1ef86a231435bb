package ae.mimeren.ivi.data.licence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dolphin profile metadata (per-feature toggles, APK lounge, support contact and notices).
 */
@Serializable
data class DolphinProfile(
    val revision: Int = 1,
    val features: Map<String, Boolean> = emptyMap(),
    @SerialName("apk_lounge") val apkLounge: List<ApkListing> = emptyList(),
    @SerialName("support_telegram") val supportTelegram: String = "",
    @SerialName("notice_en") val noticeEn: String = "",
    @SerialName("notice_ar") val noticeAr: String = "",
)
